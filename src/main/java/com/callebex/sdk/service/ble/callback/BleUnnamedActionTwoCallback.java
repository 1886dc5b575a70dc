package com.callebex.sdk.service.ble.callback;

/**
 * Result of an unnamed action.
 */
public interface BleUnnamedActionTwoCallback extends BleUnnamedActionCallback {
}
