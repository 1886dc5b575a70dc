package com.callebex.sdk.service.ble.enumerator;

/**
 * The state of the link to the vehicle.
 */
public enum BluetoothState {
    CONNECTED,
    CONNECTING,
    DISCONNECTED,
    DISCONNECTING
}
