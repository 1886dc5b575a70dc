package com.callebex.sdk.service.object;

/**
 * The state of the vehicle's doors.
 */
public enum DoorsState {
    UNKNOWN,
    LOCKED,
    UNLOCKED
}
