package com.callebex.sdk.scan;

import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.core.util.BytesFormatter;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Scan implementation used to scan for a specific Bluetooth Low Energy (BLE) nearby device with the provided name
 */
public final class ScanImpl extends no.nordicsemi.android.support.v18.scanner.ScanCallback implements ScanController {
    /**
     * This callback will be triggered after scanning process
     */
    private final ScanController.ScanCallback callback;

    /**
     * Timer used to stop scanning process after 10 seconds
     */
    private Timer scanTimer;

    /**
     * Lock for synchronisation
     */
    private final Object lock = new Object();

    /**
     * BLE scanner object
     */
    private final BluetoothLeScannerCompat bleScanner;

    /**
     * Is scanning is limited in time
     */
    boolean limitedTime;

    /**
     * Is device is found
     */
    private boolean deviceFound;

    /**
     * Scanning state
     */
    private boolean isScanning;

    /**
     * Name of the device to scan
     */
    private String deviceName;

    /**
     * Constructor
     * @param cb
     */
    public ScanImpl(final ScanCallback cb) {
        isScanning = false;
        limitedTime = false;
        deviceFound = false;
        bleScanner = BluetoothLeScannerCompat.getScanner();
        callback = cb;
    }

    @Override
    public boolean startScan(final String name, final boolean limited) {
        synchronized (lock) {
            if (!isScanning) {
                OtaLogger.log(Log.VERBOSE, "ScanImpl", "scan for device " + name + " with " + (limited ? "limited time"
                        : "unlimited time"));

                isScanning = true;
                limitedTime = limited;
                deviceName = name;
                deviceFound = false;

                // A limited scan ends on the timer thread after 10 * 1000 ms. The stop is forced
                // because limitedTime would otherwise refuse it.
                if (limited) {
                    final Timer timer = new Timer();
                    scanTimer = timer;
                    scanTimer.schedule(new TimerTask() {
                                           @Override
                                           public void run() {
                                               synchronized (lock) {
                                                   // A timer cancelled while it waited for the lock ends nothing.
                                                   if (scanTimer == timer) {
                                                       stopScanning(true, null);
                                                   }
                                               }
                                           }
                                       }, 10 * 1000
                    );
                }
                applyScanState(true, null);
                return true;
            } else {
                OtaLogger.log(Log.WARN, "ScanImpl", "Already scanning for device " + deviceName);
            }
        }
        return false;
    }

    @Override
    public boolean stopScan() {
        synchronized (lock) {
            if (isScanning) {
                // This stop is not forced, so it returns false during a limited scan. Only the
                // timer, a match or a scanner error can end that scan.
                return stopScanning(false, null);
            } else {
                OtaLogger.log(Log.WARN, "ScanImpl", "Can't stop scanning as scan already stopped");
            }
        }
        return false;
    }

    /**
     * Called to apply scanning state.
     *
     * @param start Is scanning is started.
     */
    private void applyScanState(boolean start, Integer errorCode) {
        OtaLogger.log(Log.INFO, "ScanImpl", start ? "Start scan" : "Stop scan");

        if (start) {
            isScanning = true;

            final ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build();

            final List<ScanFilter> bleFilters = new ArrayList<>();
            bleFilters.add(new ScanFilter.Builder().build());

            bleScanner.startScan(bleFilters, scanSettings, this);

        } else {
            isScanning = false;
            bleScanner.stopScan(this);
            onCycleEnded(errorCode);
        }
    }

    /**
     * Called to process scan result.
     *
     * @param result The found scan result.
     */
    private void processResult(final ScanResult result) {
        if (result == null) {
            Log.w("ScanImpl", "processResult, cannot process null result");
            return;
        }
        if (result.getScanRecord() == null) {
            Log.w("ScanImpl", "processResult, cannot process null scan record");
            return;
        }
        if (result.getScanRecord().getDeviceName() == null) {
            Log.w("ScanImpl", "processResult, cannot process null device name");
            return;
        }
        // Names match ignoring case. Results for other devices are dropped without logging, and a
        // null target drops every result.
        if ((deviceName == null) || (!deviceName.equalsIgnoreCase(result.getScanRecord().getDeviceName()))) {
            return;
        }
        final byte[] scanRecord = result.getScanRecord().getBytes();
        // Bytes 25 to 29 are read below, so anything shorter than 30 bytes would index out of
        // bounds.
        if (scanRecord == null || scanRecord.length < 30) {
            Log.w("ScanImpl", "processResult, cannot process scan record shorter than 30 bytes");
            return;
        }

        synchronized (lock) {
            // Results that arrive after the first match has ended the scan are dropped.
            if (!isScanning) {
                return;
            }

            // Set before stopping so onCycleEnded takes the unlimited branch. A match in a limited
            // scan then reports onUnlimitedCycleEnded, not onCycleCompleted.
            deviceFound = true;

            // Forced, so the first match ends limited and unlimited scans alike, before onDeviceFound
            // is called.
            stopScanning(true, null);
        }

        // Byte 29 of the scan record
        byte advertisedByte = scanRecord[29];

        // Value encoded in bytes 25-28 as integer part and fractional part
        byte[] temperatureBytes = Arrays.copyOfRange(scanRecord, 25, 29);
        float temperature;
        StringBuilder temperatureText = new StringBuilder();
        // The first and second byte pairs become the text on each side of the dot. A text that is
        // not a decimal reads as 0.
        temperatureText.append(BytesFormatter.format(Arrays.copyOfRange(temperatureBytes, 0, 2)));
        temperatureText.append(".");
        temperatureText.append(BytesFormatter.format(Arrays.copyOfRange(temperatureBytes, 2, 4)));
        try {
            temperature = Float.valueOf(temperatureText.toString());
        } catch (NumberFormatException e) {
            temperature = 0;
        }

        if (temperature > 10) {
            temperature = 0;
        }

        callback.onDeviceFound(result.getDevice(), result.getRssi(), advertisedByte, temperature);
    }

    /**
     * Stops the scanning process.
     *
     * @param force If the scanning is stopped even when it is limited  by timer
     */
    private boolean stopScanning(boolean force, Integer errorCode) {
        // Unforced stops are refused while limitedTime is set.
        if (!limitedTime || force) {
            OtaLogger.log(Log.VERBOSE, "ScanImpl", "Stop scanning");

            // Stop the timer
            if (scanTimer != null) {
                // Timer.cancel discards the pending 10 s task, so it cannot stop a later scan.
                scanTimer.cancel();
                scanTimer = null;
            }

            // Stop scanning
            isScanning = false;
            applyScanState(false, errorCode);
            return true;
        } else {
            OtaLogger.log(Log.WARN, "ScanImpl", "Can't stop scanning as scan is started with limited time");
        }
        return false;
    }

    /**
     * Called when one scanning cycle is stopped
     */
    private void onCycleEnded(Integer errorCode) {
        // Only a limited cycle that ended without a match reports here. limitedTime is cleared so
        // the next cycle starts unlimited unless startScan sets it again.
        if (limitedTime && !isScanning && !deviceFound) {
            OtaLogger.log(Log.DEBUG, "ScanImpl", "Limited scan cycle ended!");

            limitedTime = false;

            // A scanner failure passes its code to onCycleFailed. A timeout reports completion
            // instead.
            if (errorCode != null) {
                callback.onCycleFailed(errorCode);
            } else {
                callback.onCycleCompleted();
            }
        } else if (!isScanning) {
            // This branch covers both matches and unforced stops. The error code is not passed on
            // here, and deviceFound is reset for the next cycle.
            OtaLogger.log(Log.DEBUG, "ScanImpl", "Unlimited scan cycle ended!");
            deviceFound = false;
            callback.onUnlimitedCycleEnded();
        } else {
            OtaLogger.log(Log.DEBUG, "ScanImpl", "Cycle ended but process still on!");
        }
    }

    /**
     * Called with a single scan result.
     */
    @Override
    public void onScanResult(final int callbackType, final ScanResult result) {
        OtaLogger.log(Log.DEBUG, "ScanImpl", "onScanResult with single result");
        processResult(result);
    }

    /**
     * Called with a batch of scan results.
     */
    @Override
    public void onBatchScanResults(final List<ScanResult> results) {
        OtaLogger.log(Log.DEBUG, "ScanImpl", "onBatchScanResults with " + results.size() + " result(s)");

        for (final ScanResult result : results) {
            processResult(result);
        }
    }

    /**
     * Called when the scan could not be started.
     */
    @Override
    public void onScanFailed(int errorCode) {
        // Handle scanner failure status codes
        Log.e("ScanImpl", "LE Scan Failed: " + errorCode);
        // Forced so a failure also ends a limited scan.
        stopScanning(true, errorCode);
    }
}
