package com.callebex.sdk.service.api.callback;

/**
 * Result of sending the stored vehicle data.
 */
public interface SyncVehicleDataCallback {

    void onSuccess(boolean synced);
}
