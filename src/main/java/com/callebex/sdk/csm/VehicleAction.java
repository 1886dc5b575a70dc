package com.callebex.sdk.csm;

/**
 * A command the phone sends to the vehicle's box.
 */
public enum VehicleAction {
    UNLOCK_DOORS,
    UNLOCK_DOORS_NO_AUTH_START,
    LOCK_DOORS,
    UNNAMED_ACTION_ONE,
    UNNAMED_ACTION_TWO,
    UNNAMED_ACTION_THREE,
    UNNAMED_ACTION_FOUR,
    UNNAMED_ACTION_FIVE,
    UNNAMED_ACTION_SIX,
    ENABLE_ENGINE,
    DISABLE_ENGINE
}
