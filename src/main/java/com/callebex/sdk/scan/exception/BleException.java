package com.callebex.sdk.scan.exception;

import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * A Bluetooth LE feature the device can't give.
 */
public class BleException extends Exception {

    private final BleError error;

    public BleException(BleError error, String message) {
        super(message);
        this.error = error;
    }
}
