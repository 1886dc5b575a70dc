package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.object.response.OtaVehicleData;

/**
 * Vehicle data read from the vehicle.
 */
public interface BleVehicleDataCallback extends BleErrorCallback {
    void onVehicleDataUpdated(OtaVehicleData vehicleData);
}
