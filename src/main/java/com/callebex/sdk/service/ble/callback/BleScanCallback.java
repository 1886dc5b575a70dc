package com.callebex.sdk.service.ble.callback;

/**
 * Result of a scan for the vehicle.
 */
public interface BleScanCallback extends BleErrorCallback {
    void onDeviceFound();
}
