package com.callebex.sdk.scan.listener;

import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;

/**
 * Receives what the vehicle reports: its events and the link's state changes.
 */
public interface BleListener {
    void onEvent(EventValue eventValue);

    void onBluetoothStateChanged(BluetoothState newState, BluetoothState oldState);
}
