package com.callebex.sdk.service.object.response;

/**
 * How the operation of an event ended; its code is the low half of the event byte (see
 * csm.EventValue), in the order below.
 */
public enum OtaState {
    UNKNOWN,
    OK,
    ERROR
}
