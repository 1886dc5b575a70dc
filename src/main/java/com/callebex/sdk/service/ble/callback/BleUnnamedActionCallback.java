package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.Vehicle;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

/**
 * Result of one of the unnamed actions: the action done on the vehicle with the battery level it
 * reported, or why it failed.
 */
public interface BleUnnamedActionCallback extends BleErrorCallback {
    void onSuccess(VehicleAction action, Vehicle vehicle, int batteryLevel);

    void onCsmError(HttpStatus errorCode);

    void onFatalError();
}
