package com.callebex.sdk.scan.listener;

import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.callback.BleErrorCallback;

/**
 * Vehicle data read from the vehicle.
 */
public interface BleVehicleDataListener extends BleErrorCallback {
    void onVehicleData(VehicleSynthesis vehicleSynthesis);
}
