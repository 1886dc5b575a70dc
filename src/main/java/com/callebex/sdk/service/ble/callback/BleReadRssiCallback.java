package com.callebex.sdk.service.ble.callback;

/**
 * Signal strengths read from the vehicle, with the time the reading goes on (seconds).
 */
public interface BleReadRssiCallback extends BleErrorCallback {
    void onRssiRead(int rssi, int timeLeft);
}
