package com.callebex.sdk.scan.callback;

import com.callebex.sdk.service.ble.callback.BleErrorCallback;

/**
 * Result of writing the backend's encrypted time to the vehicle.
 */
public interface ApiResponseListener extends BleErrorCallback {
    void onTimeSet();
}
