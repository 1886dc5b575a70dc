package com.callebex.sdk.scan.callback;

import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * Result of a connection to the vehicle, with the signal strength it was found with.
 */
public interface ConnectResultListener {
    void onConnected(int rssi);

    void onConnectionError(int rssi, BleError error);
}
