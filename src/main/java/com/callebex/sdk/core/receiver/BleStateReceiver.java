package com.callebex.sdk.core.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the adapter's state changes and tells its SdkCallback when Bluetooth is turned off.
 */
public class BleStateReceiver extends BroadcastReceiver {

    private final SdkCallback callback;

    public BleStateReceiver(SdkCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
            callback.onBluetoothOff();
        }
    }
}
