package com.callebex.sdk.scan.callback;

import com.callebex.sdk.service.ble.callback.BleErrorCallback;

/**
 * The firmware versions read from the vehicle's box.
 */
public interface BleLinkListener extends BleErrorCallback {
    void onVersions(Float csmVersion, Float bleVersion);
}
