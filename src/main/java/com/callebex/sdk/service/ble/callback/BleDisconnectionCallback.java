package com.callebex.sdk.service.ble.callback;

/**
 * Result of a disconnection from the vehicle.
 */
public interface BleDisconnectionCallback extends BleErrorCallback {
    void onDisconnected();
}
