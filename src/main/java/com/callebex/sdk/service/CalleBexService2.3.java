package com.callebex.sdk.service;
import android.app.Service;
import android.content.pm.PackageManager;
import android.os.Build;
import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.api.ApiManager;
import com.callebex.sdk.api.ApiResponseCallback;
import com.callebex.sdk.core.receiver.SdkCallback;
import com.callebex.sdk.core.receiver.SdkStateListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.RtcTime;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.scan.callback.ApiResponseListener;
import com.callebex.sdk.scan.callback.BleDisconnectListener;
import com.callebex.sdk.scan.callback.BleLinkListener;
import com.callebex.sdk.scan.callback.BleScanListener;
import com.callebex.sdk.scan.callback.ConnectResultListener;
import com.callebex.sdk.scan.callback.RtcTimeCallback;
import com.callebex.sdk.scan.exception.BleException;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.ble.callback.BleConnectionCallback;
import com.callebex.sdk.service.ble.callback.BleDisconnectionCallback;
import com.callebex.sdk.service.ble.callback.BleListener;
import com.callebex.sdk.service.ble.callback.BleScanCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.core.exception.CoreException;
import java.util.HashMap;

/**
 * <p>
 * SDK Service
 * </p>
 */
public class CalleBexService2 extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SdkCallback, SdkStateListener {

    /**
     * Tags where a logged event comes from: external calls, internal operations or the CSM.
     */
    enum LogSource {
        CSM,
        EXTERNAL,
        INTERNAL
    }

    // Branch-selection counters shared with the rest of the class.
    static int sControlState;
    static int sControlSeed;
    ApiManager mApi;
    Key mUsedKey;
    private HashMap<Integer, BleListener> mBleEventCallback = new HashMap<>();
    private boolean isTimeSet = false;

    /**
     * Enable the listeners registering
     *
     * @param bleEventsId id of the event to register to
     * @param bleListener listener to register if the user wants to receive the events linked
     * @return True if the listener has been registered. False else.
     */
    protected boolean registerBleEvents(int bleEventsId, BleListener bleListener) {
        // BleException is thrown only to reach the catch below, which turns a device without BLE
        // into a false return.
        try {
            PackageManager pm = getPackageManager();
            boolean hasBle = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            if (!hasBle) {
                throw new BleException(BleError.BLE_NOT_AVAILABLE, "Bluetooth Low energy is not available");
            } else if (bleListener == null) {
                OtaLogger.log(6, "CalleBexService", "BleListener can not be null");
                return false;
            } else if (mBleEventCallback.get(bleEventsId) != null) {
                OtaLogger.log(5, "CalleBexService", "register BLE Event on an existing one");
            }
            OtaLogger.log(3, "CalleBexService", "register BLE listener with id " + bleEventsId);
            mBleEventCallback.put(bleEventsId, bleListener);
        } catch (BleException reboltRobot) {
            OtaLogger.log(6, "CalleBexService", "Cannot register BLE listener because: " + reboltRobot.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Unregister a listener from the SDK
     *
     * @param bleEventsId id of the listener to unregister
     * @return True if a listener has been removed. False else.
     */
    protected boolean unregisterBleEvent(int bleEventsId) {
        if (mBleEventCallback.get(bleEventsId) == null) {
            OtaLogger.log(6, "CalleBexService", "no BLE listener registered with the id " + bleEventsId);
            return false;
        }
        OtaLogger.log(3, "CalleBexService", "unregister BLE listener with id " + bleEventsId);
        // remove returns the previous mapping, so this is true only when a listener was actually
        // removed; the null check above makes that the normal case.
        if ((mBleEventCallback.remove(bleEventsId) == null ? ',' : '+') != ',') {
            return true;
        }
        return false;
    }

    /**
     * Disconnect from a CSM.
     *
     * @param disconnectCallback callback to check if the CSM is correctly disconnected
     */
    protected void disconnect(final BleDisconnectionCallback disconnectCallback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        // A missing BLE manager is reported to the caller as TOKENS_EMPTY rather than thrown.
        if (getBleManager() == null) {
            if (disconnectCallback != null) {
                disconnectCallback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        } else {
            // Cleared as soon as the disconnect is requested, whatever its outcome.
            isTimeSet = false;
            /*
             * Anonymous class notifying the caller of the disconnection result.
             * The callbacks are called by the BLE Manager.
             */
            getBleManager().disconnect(new BleDisconnectListener() {
                @Override
                public void onDisconnected() {
                    log("disconnect", null, LogSource.EXTERNAL, "onDisconnected", null, true);
                    // State is reset only after a confirmed disconnection, not on a BLE error.
                    resetState();
                    if (disconnectCallback != null)
                        disconnectCallback.onDisconnected();
                }

                @Override
                public void onBleError(final BleError bleError) {
                    log("disconnect", null, LogSource.EXTERNAL, "onSdkBleError::" + bleError, null, false);
                    if (disconnectCallback != null) {
                        disconnectCallback.onBleError(bleError);
                    }
                }
            });
        }
    }

    /**
     * Connect the SDK to a CSM.
     *
     * @param refreshServices true to show a notification once connected
     * @param callback        permit to check if the SDK connect correctly to the CSM
     */
    protected void connect(final boolean refreshServices, final BleConnectionCallback callback) {
        if (getSecurityManager().isAuthenticated()) {
            // Authentication is checked before the BLE manager, so an unauthenticated SDK always
            // throws, even without tokens.
            if (getBleManager() == null) {
                if (callback != null) {
                    callback.onBleError(BleError.TOKENS_EMPTY);
                }
                return;
            }
            getBleManager().connect(new ConnectCallback(this, refreshServices, callback));
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }

    /**
     * Connect the SDK to a CSM.
     *
     * @param callback permit to check if the SDK bonds correctly to the CSM
     */
    protected void connect(final BleConnectionCallback callback) {
        // Defaults to refreshServices = true, so a notification is shown once connected.
        connect(true, callback);
    }

    /**
     * Scan BLE CSM.
     *
     * @param callback perform an action when a CSM is found or when a BLE error occurs.
     */
    protected void scan(BleScanCallback callback) {
        // The value depends only on the API level. The lower-level scan does not pass it to
        // startScan.
        int filter;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            filter = 2;
        } else {
            filter = 0;
        }
        /*
         * Call the lower level.
         */
        scan(filter, callback);
    }

    /**
     * Scan BLE CSM
     *
     * @param filter   scan filter, not used by this implementation
     * @param callback perform an action when a CSM is found or when a BLE error occurs
     */
    protected void scan(final int filter, final BleScanCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() != null) {
            getBleManager().startScan(new BleScanListener() {
                @Override
                public void onDeviceFound() {
                    if (callback != null) {
                        callback.onDeviceFound();
                    }
                }

                @Override
                public void onBleError(final BleError bleError) {
                    if (callback != null) {
                        callback.onBleError(bleError);
                    }
                }
            });
            return;
        }
        if (callback != null) {
            callback.onBleError(BleError.TOKENS_EMPTY);
        }
    }

    /**
     * Does nothing when no BLE manager exists, but still throws when not authenticated.
     */
    protected void stopScanning() {
        if (getSecurityManager().isAuthenticated()) {
            if (getBleManager() == null) {
                return;
            }
            getBleManager().stopScan();
            return;
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Update the CSM RTC time
     *
     * @param rtcTime  current RTC time to set on the CSM
     * @param callback listener to follow the time set on the CSM
     */
    private void setSecuredRtcTime(final RtcTime rtcTime, final RtcTimeCallback callback) {
        // Missing time, key or key info returns silently, and the callback is never called.
        if (rtcTime == null) {
            return;
        }
        if (mUsedKey == null) {
            return;
        }
        if (mUsedKey.getKeyInfo() == null) {
            return;
        }
        // Chains the API call and the BLE write. onSuccess passes this same object to setRtcTime,
        // so it also receives the BLE result.
        final class TimeSetCallback implements ApiResponseCallback, ApiResponseListener, Runnable {

            private CalleBexService2 outer;
            private RtcTimeCallback callback;

            TimeSetCallback(final CalleBexService2 outer, final RtcTimeCallback callback) {
                this.outer = outer;
                this.callback = callback;
            }

            @Override
            public void onSuccess(final Object content) {
                // The API result is expected to be the encrypted time as a String; any other type
                // fails the cast here.
                final String encryptedTime = (String) content;
                // If the BLE manager is gone by the time the API answers, the caller's callback is
                // never invoked.
                if (outer.getBleManager() != null) {
                    outer.getBleManager().setRtcTime(encryptedTime, this);
                }
            }

            @Override
            public void onError(final HttpStatus status, final ApiCode apiCode) {
                OtaLogger.log(6, "CalleBexService", "setSecuredRtcTime() Api Error: " + apiCode + ", HTTP Status: " + status);
                if (callback != null) {
                    // The error is posted to the main handler only when a callback exists, which
                    // is why run() can call it without a null check.
                    outer.mainHandler.post(this);
                }
            }

            @Override
            public void onTimeSet() {
                log("setSecuredRtcTime", null, LogSource.INTERNAL, "onTimeSet", null, true);
                if (callback != null) {
                    callback.onTimeSet();
                }
            }

            @Override
            public void onBleError(final BleError bleError) {
                log("setSecuredRtcTime", null, LogSource.INTERNAL, "onSdkBleError::" + bleError, null, false);
                if (callback != null) {
                    callback.onBleError(bleError);
                }
            }

            /**
             * Runs on the main handler thread, so an API failure is reported as NO_TIME_SET rather
             * than with the HTTP status.
             */
            @Override
            public void run() {
                callback.onBleError(BleError.NO_TIME_SET);
            }
        }
        mApi.syncRtcTime(mUsedKey.getKeyInfo().getIdentifier(), rtcTime.getRandom(), new TimeSetCallback(this, callback));
    }

    /**
     * Bridges the BLE manager's connect and version-read results to a single
     * BleConnectionCallback.
     */
    final class ConnectCallback implements ConnectResultListener, BleLinkListener {
        private CalleBexService2 outer;
        private boolean notify;
        private BleConnectionCallback callback;

        ConnectCallback(final CalleBexService2 outer, final boolean notify, final BleConnectionCallback callback) {
            this.outer = outer;
            this.notify = notify;
            this.callback = callback;
        }

        @Override
        public void onConnected(final int rssi) {
            // Clear the versions from any previous CSM first, so a failed version read cannot
            // leave stale values.
            csmVersion = null;
            bleVersion = null;
            log("connect", "showNotification::" + notify, LogSource.EXTERNAL, "onConnected", "RSSI:" + rssi, true);
            if (notify) {
                showNotification();
            }
            // The caller's onConnected is deferred until the versions are read, so they are
            // available when it fires.
            getBleManager().readVersions(this);
        }

        @Override
        public void onConnectionError(final int rssi, final BleError bleError) {
            log("connect", "showNotification::" + notify, LogSource.EXTERNAL, "onConnectionError::" + bleError, "RSSI:" + rssi, false);
            if (callback != null) {
                callback.onBleError(bleError);
            }
        }

        /**
         * Stores the firmware versions read from the CSM.
         *
         * @param csmVersion the CSM Firmware version.
         * @param bleVersion the BLE Firmware version.
         */
        @Override
        public void onVersions(final Float csmVersion, final Float bleVersion) {
            outer.csmVersion = csmVersion;
            outer.bleVersion = bleVersion;
            if (callback != null) {
                callback.onConnected();
            }
        }

        /**
         * A failure to read the versions still reports the link as connected; csmVersion and
         * bleVersion then keep the null values set in onConnected.
         */
        @Override
        public void onBleError(final BleError bleError) {
            if (callback != null) {
                callback.onConnected();
            }
        }

    }

    public abstract static class Task {

        public abstract void execute2();

    }
}
