package com.callebex.sdk.core.receiver;

/**
 * Told when the phone's Bluetooth is turned off.
 */
public interface SdkCallback {
    void onBluetoothOff();
}
