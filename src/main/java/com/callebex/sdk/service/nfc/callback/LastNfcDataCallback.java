/*
 * Receives either the last vehicle event with its vehicle data, both read over NFC, or an
 * NfcError.
 */
package com.callebex.sdk.service.nfc.callback;

import com.callebex.sdk.service.nfc.enumerator.NfcError;
import com.callebex.sdk.service.object.response.OtaEvent;
import com.callebex.sdk.service.object.response.OtaVehicleData;

public interface LastNfcDataCallback {
    void onNfcLastData(OtaEvent event, OtaVehicleData vehicleData);

    /**
     * Gets FEATURE_NOT_AVAILABLE or NO_OPERATION, the only two values NfcError has.
     */
    void onNfcError(NfcError error);
}
