package com.callebex.sdk.scan.callback;

import com.callebex.sdk.service.ble.callback.BleErrorCallback;

/**
 * Signal strengths read from the vehicle, with the time the reading goes on (seconds).
 */
public interface RssiCallback extends BleErrorCallback {
    void onRssiRead(int rssi, int timeLeft);
}
