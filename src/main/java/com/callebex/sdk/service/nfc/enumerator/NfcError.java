/*
 * Why an NFC request fails; LastNfcDataCallback.onNfcError reports one of these.
 */
package com.callebex.sdk.service.nfc.enumerator;

public enum NfcError {
    FEATURE_NOT_AVAILABLE,
    NO_OPERATION
}
