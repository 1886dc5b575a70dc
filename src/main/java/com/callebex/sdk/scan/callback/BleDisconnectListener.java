package com.callebex.sdk.scan.callback;

import com.callebex.sdk.service.ble.callback.BleErrorCallback;

/**
 * Result of a disconnection from the vehicle.
 */
public interface BleDisconnectListener extends BleErrorCallback {
    void onDisconnected();
}
