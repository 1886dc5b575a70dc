package com.callebex.sdk.service.ble.enumerator;

/**
 * Why a Bluetooth LE request to the vehicle failed. The names reach JavaScript as they are.
 */
public enum BleError {
    ALREADY_CONNECTED,
    BLE_NOT_AVAILABLE,
    KEY_INVALID,
    KEY_TOO_EARLY,
    KEY_TOO_LATE,
    NOT_CONNECTED,
    NO_TIME_SET,
    OPERATION_ABORTED,
    OPERATION_IN_PROGRESS,
    TIME_OUT_ACTION,
    TIME_OUT_VEHICLE_DATA,
    TOKENS_EMPTY,
    UNKNOWN
}
