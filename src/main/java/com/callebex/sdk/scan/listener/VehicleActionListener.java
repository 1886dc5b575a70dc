package com.callebex.sdk.scan.listener;

import com.callebex.sdk.csm.VehicleAction;

/**
 * Result of a vehicle action: the action done, then the vehicle's fresh data through onVehicleData.
 */
public interface VehicleActionListener extends BleVehicleDataListener {
    void onActionPerformed(VehicleAction action);
}
