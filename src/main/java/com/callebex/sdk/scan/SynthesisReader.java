/*
 * Reads a vehicle synthesis in up to three timed steps: a first synthesis block, a GPS position,
 * and, when flagged, a second synthesis block. requestSynthesis arms the first timer, and
 * handleSynthesisData and handleGpsData each cancel the timer for the part they receive and arm
 * the next one. The last byte of every synthesis payload is a flag and is not synthesis data. When
 * every expected part is in, the synthesis, the GPS position, the key and an optional phone
 * location are merged into a VehicleSynthesis and passed to onSynthesisBuilt. Bad input or a
 * timeout goes to onSynthesisError instead.
 */
package com.callebex.sdk.scan;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.core.util.BytesFormatter;
import com.callebex.sdk.core.converter.EventByteUtil;
import com.callebex.sdk.csm.GpsPosition;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.object.SyncState;

import java.util.Arrays;

import org.joda.time.DateTime;

/**
 * Timer ids: 0 = first synthesis block, 1 = gps position, 2 = second synthesis block.
 */
abstract class SynthesisReader extends TimedTask {

    /**
     * The same 3000 ms limit is used for all three timers.
     */
    private final int timeoutMs;

    private final Key key;
    private final boolean phoneGpsEnabled;
    private final GoogleApiClient googleClient;
    /**
     * Set only when phone GPS is enabled, a location permission is granted, the client is
     * connected and the fix is not mocked; it is only read in buildFinalSynthesis.
     */
    private        Location       lastLocation;

    /**
     * Whether this is null decides if a payload is treated as the first or the second block;
     * nothing resets it, so a reader handles one synthesis.
     */
    private Synthesis synthesis;
    private GpsPosition gpsPosition;
    // set when the last byte of the first block flags that a second synthesis block follows
    private boolean complete = false;
    /**
     * Bound to the main looper so that timeout errors are delivered on the main thread.
     */
    private Handler handler;

    /**
     * Without phone GPS, lastLocation stays null and only the vehicle's own position is used.
     */
    public SynthesisReader(final Key key) {
        super("Synthesis");
        this.handler = new Handler(Looper.getMainLooper());
        this.key = key;
        this.timeoutMs = 3 * 1000;
        this.phoneGpsEnabled = false;
        this.googleClient = null;
    }

    public SynthesisReader(final Key key, final boolean phoneGpsEnabled, final GoogleApiClient gpsClient) {
        super("Synthesis");
        this.handler = new Handler(Looper.getMainLooper());
        this.key = key;
        this.timeoutMs = 3 * 1000;
        this.phoneGpsEnabled = phoneGpsEnabled;
        this.googleClient = gpsClient;
    }

    public abstract void onSynthesisError(BleError error);

    public abstract void onSynthesisBuilt(VehicleSynthesis synthesis);

    /**
     * Arms only timer 0; the first block is expected next through handleSynthesisData.
     */
    public final void requestSynthesis() {
        this.startTimer(0, timeoutMs);
    }

    final void handleSynthesisData(final byte[] payload) {
        OtaLogger.log(Log.VERBOSE, "Synthesis", "decode Synthesis: " + BytesFormatter.format(payload));
        // The stage is inferred from synthesis: null means timer 0 is pending, otherwise timer 2.
        if (synthesis == null) {
            this.cancelTimer(0);
        } else {
            this.cancelTimer(2);
        }


        // Because the timer is already cancelled, a null or empty payload or a missing key reports
        // UNKNOWN once, with no later timeout.
        if ((payload != null) && (payload.length != 0) && (key != null)) {
            if (synthesis == null) {
                // the last byte is a flag, not synthesis data
                synthesis = new Synthesis(BytesFormatter.format(Arrays.copyOfRange(payload, 0, payload.length - 1)));
                if (!synthesis.isSynthesisValid()) {
                    this.onSynthesisError(BleError.UNKNOWN);
                } else { //syn fin ok
                    // Only a flag of exactly 1 means a second block follows; any other value means
                    // a single block.
                    if (payload[payload.length-1] == 1) {
                        complete = true;
                    }

                    // The GPS step comes after the first block whatever the flag says.
                    this.startTimer(1, timeoutMs);


                }
            } else {
                // The second block's text is appended to the first, and the combined text is
                // validated again.
                synthesis.setRawSynthesis(
                        synthesis.getRawSynthesis() + BytesFormatter.format(Arrays.copyOfRange(payload, 0, payload.length - 1)));
                if (!synthesis.isSynthesisValid()) {
                    this.onSynthesisError(BleError.UNKNOWN);
                } else { //syn2 fin ok
                    // If no GPS position is stored yet, nothing is reported here and no timer is
                    // left running.
                    if (gpsPosition != null) {
                        this.onSynthesisBuilt(buildFinalSynthesis());
                    }
                }
            }
        } else {
            this.onSynthesisError(BleError.UNKNOWN);
        }
    }


    final void handleGpsData(final byte[] payload) {
        OtaLogger.log(Log.VERBOSE, "Synthesis", "decode GPS position: " + BytesFormatter.format(payload));
        this.cancelTimer(1);
        if (payload != null && payload.length != 0) {
            // The vehicle's GPS position is always kept; the phone fix only adds to it.
            gpsPosition = new GpsPosition(payload);
            if (phoneGpsEnabled) {
                // isFromMockProvider needs API 18, so older devices skip the phone location
                // entirely.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // Either the fine or the coarse permission is enough to continue.
                    if (ActivityCompat.checkSelfPermission(BleManager.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(BleManager.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        OtaLogger.log(Log.DEBUG, "Synthesis", "GPS Permission not granted");
                    } else if (googleClient != null && googleClient.isConnected()) {
                        Location location;
                        // Any exception from getLastLocation is treated as no location.
                        try {
                            location = LocationServices.FusedLocationApi.getLastLocation(googleClient);
                        } catch (Exception e) {
                            OtaLogger.log(Log.WARN, "Synthesis", "GPS permission is not present");
                            location = null;
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            // A null or mocked fix leaves lastLocation as it was.
                            if (location != null && !location.isFromMockProvider()) {
                                OtaLogger.log(Log.INFO, "Synthesis", "GPS captured from phone GPS");
                                this.lastLocation = location;
                            } else {
                                OtaLogger.log(Log.DEBUG, "Synthesis", "GPS position from phone is "
                                        + (location == null ? "not available" : "mocked"));
                            }
                        }
                    } else {
                        OtaLogger.log(Log.DEBUG, "Synthesis", "GPS Google API Client is not connected");
                    }

                } else {
                    OtaLogger.log(Log.DEBUG, "Synthesis", "GPS Mock check not available previous JB_MR2");
                }
            } else {
                OtaLogger.log(Log.DEBUG, "Synthesis", "GPS Phone reading has been deactivated");
            }
            // With a second block pending, the result waits under timer 2; otherwise it is built
            // now.
            if (complete){
                this.startTimer(2, timeoutMs);
            }else {
                this.onSynthesisBuilt(buildFinalSynthesis());
            }
        }



        else {
            this.onSynthesisError(BleError.UNKNOWN);
        }
    }

    /**
     * Returns null when key is null, and onSynthesisBuilt then receives null.
     */
    private VehicleSynthesis buildFinalSynthesis() {
        if (key == null) {
            OtaLogger.log(Log.ERROR, "Synthesis", "build final synthesis aborted!");
            return null;
        }
        // The conversion runs before the fields below are set, so those values replace what it
        // produced.
        VehicleSynthesis vehicleSynthesis = EventByteUtil.toVehicleSynthesis(synthesis, gpsPosition);
        vehicleSynthesis.initialize();
        vehicleSynthesis.setKey(key);
        vehicleSynthesis.setSyncState(SyncState.NEW);
        vehicleSynthesis.setVehicle(key.getVehicle());
        // The phone's accuracy, time and coordinates are stored, with latitude and longitude
        // narrowed from double to float.
        if (lastLocation != null) {
            vehicleSynthesis.setAccuracy(lastLocation.getAccuracy());
            vehicleSynthesis.setLocationDate(new DateTime(lastLocation.getTime()).toDate());
            vehicleSynthesis.setLatitude((float) lastLocation.getLatitude());
            vehicleSynthesis.setLongitude((float) lastLocation.getLongitude());
        }
        return vehicleSynthesis;
    }

    final boolean isComplete() {
        return complete;
    }

    /**
     * Logs which stage expired, then posts TIME_OUT_VEHICLE_DATA so that onSynthesisError runs on
     * the main looper.
     */
    @Override
    public final void onTimeOutReached(final int task) {
        switch (task) {
            case 0: {
                OtaLogger.log(Log.ERROR, "Synthesis", "Time out when reading first synthesis part");
                break;
            }
            case 1: {
                OtaLogger.log(Log.ERROR, "Synthesis", "Time out when reading gps position");
                break;
            }
            case 2: {
                OtaLogger.log(Log.ERROR, "Synthesis", "Time out when reading second synthesis part");
                break;
            }
            default: {
                OtaLogger.log(Log.ERROR, "Synthesis", "onTimeOutReached ID#" + task);
                break;
            }
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                onSynthesisError(BleError.TIME_OUT_VEHICLE_DATA);
            }
        });
    }

}
