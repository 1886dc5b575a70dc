package com.callebex.sdk.service.object.response;

/**
 * The operation an event of the vehicle reports; its code is the high half of the event byte
 * (see csm.EventValue), in the order below.
 */
public enum OtaOperation {
    UNKNOWN,
    LOCK_DOORS,
    UNLOCK_DOORS,
    ENGINE_START,
    ENGINE_STOP
}
