package com.callebex.sdk.service.ble.callback;

/**
 * Result of enabling the engine, then the vehicle's fresh data.
 */
public interface BleEnableEngineCallback extends BleVehicleDataCallback {
    void onEnableEngine();
}
