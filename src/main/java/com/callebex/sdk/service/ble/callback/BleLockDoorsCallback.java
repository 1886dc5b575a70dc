package com.callebex.sdk.service.ble.callback;

/**
 * Result of locking the doors, then the vehicle's fresh data.
 */
public interface BleLockDoorsCallback extends BleVehicleDataCallback {
    void onLockPerformed(boolean isLocked);
}
