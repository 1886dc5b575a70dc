package com.callebex.sdk.service.ble.callback;

/**
 * Result of an unnamed action.
 */
public interface BleUnnamedActionOneCallback extends BleUnnamedActionCallback {
}
