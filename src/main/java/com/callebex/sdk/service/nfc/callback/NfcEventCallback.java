/*
 * Receives one NFC event, its operation and state as an OtaEvent, together with the vehicle's
 * data.
 */
package com.callebex.sdk.service.nfc.callback;

import com.callebex.sdk.service.object.response.OtaEvent;
import com.callebex.sdk.service.object.response.OtaVehicleData;

public interface NfcEventCallback {
    void onNfcEvent(OtaEvent event, OtaVehicleData vehicleData);
}
