package com.callebex.sdk.core.receiver;

import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.database.VehicleSynthesis;

/**
 * Gets each event a vehicle's NFC reader notified, with the synthesis it wrote.
 */
public interface SdkStateListener {
    void onNfcAction(EventValue eventValue, VehicleSynthesis vehicleSynthesis);
}
