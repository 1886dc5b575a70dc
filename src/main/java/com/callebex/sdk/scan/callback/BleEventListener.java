package com.callebex.sdk.scan.callback;

import com.callebex.sdk.scan.listener.BleListener;

/**
 * The name BleManager.addCallback takes a BleListener under.
 */
public interface BleEventListener extends BleListener {
}
