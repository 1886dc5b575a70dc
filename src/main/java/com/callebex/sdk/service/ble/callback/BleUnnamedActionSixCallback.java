package com.callebex.sdk.service.ble.callback;

/**
 * Result of the sixth unnamed action.
 */
public interface BleUnnamedActionSixCallback extends BleErrorCallback {
    void onUnnamedActionSixDone(boolean isCommunicationResetExpected);
}
