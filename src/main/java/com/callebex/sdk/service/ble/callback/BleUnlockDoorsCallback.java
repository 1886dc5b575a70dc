package com.callebex.sdk.service.ble.callback;

/**
 * Result of unlocking the doors, then the vehicle's fresh data.
 */
public interface BleUnlockDoorsCallback extends BleVehicleDataCallback {
    void onUnlockPerformed(boolean isUnlocked);
}
