package com.callebex.sdk.scan;

import android.bluetooth.BluetoothDevice;

/**
 * Scans for one Bluetooth LE device by name.
 */
public interface ScanController {

    /**
     * @return false when a scan is already running
     */
    boolean startScan(String name, boolean limited);

    /**
     * @return false when no scan runs or a limited scan refuses to stop
     */
    boolean stopScan();

    /**
     * What a scan cycle found. The byte and the float are read from the advertisement's bytes 29
     * and 25 to 28.
     */
    interface ScanCallback {
        void onDeviceFound(BluetoothDevice device, int rssi, byte advertisedByte, float temperature);

        void onCycleFailed(int errorCode);

        void onCycleCompleted();

        void onUnlimitedCycleEnded();
    }
}
