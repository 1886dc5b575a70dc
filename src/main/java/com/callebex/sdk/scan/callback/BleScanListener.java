package com.callebex.sdk.scan.callback;

import com.callebex.sdk.service.ble.callback.BleErrorCallback;

/**
 * Result of a scan for the vehicle.
 */
public interface BleScanListener extends BleErrorCallback {
    void onDeviceFound();
}
