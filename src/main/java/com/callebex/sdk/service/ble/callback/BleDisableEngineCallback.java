package com.callebex.sdk.service.ble.callback;

/**
 * Result of disabling the engine, then the vehicle's fresh data.
 */
public interface BleDisableEngineCallback extends BleVehicleDataCallback {
    void onDisableEngine();
}
