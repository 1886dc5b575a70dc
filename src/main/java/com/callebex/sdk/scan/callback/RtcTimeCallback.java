package com.callebex.sdk.scan.callback;

import com.callebex.sdk.csm.RtcTime;
import com.callebex.sdk.service.ble.callback.BleErrorCallback;

/**
 * The RTC set-up: the box's random value when its time is revoked, then the time configured.
 */
public interface RtcTimeCallback extends BleErrorCallback {
    void onTimeRevoked(RtcTime rtcTime);

    void onRtcConfigured();
}
