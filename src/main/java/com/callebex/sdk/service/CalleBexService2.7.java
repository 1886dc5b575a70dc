package com.callebex.sdk.service;

import android.app.Service;
import android.util.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.core.event.EventDecoder;
import com.callebex.sdk.core.receiver.SdkCallback;
import com.callebex.sdk.core.receiver.SdkStateListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.RtcTime;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.dao.KeyDao;
import com.callebex.sdk.database.repository.KeyRepository;
import com.callebex.sdk.scan.BleManager;
import com.callebex.sdk.scan.callback.BleEventListener;
import com.callebex.sdk.scan.callback.RssiCallback;
import com.callebex.sdk.scan.callback.RtcTimeCallback;
import com.callebex.sdk.service.ble.callback.BleErrorCallback;
import com.callebex.sdk.service.ble.callback.BleListener;
import com.callebex.sdk.service.ble.callback.BleReadRssiCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.core.exception.CoreException;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class CalleBexService2 extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SdkCallback, SdkStateListener {

    // Counters kept by the control-flow checks of the service
    static int evenFlowCounter;
    static int oddFlowCounter;

    private final Object locker = new Object();

    enum LogSource {
        CSM, EXTERNAL, INTERNAL
    }

    private BleManager mBleManager;

    private GoogleApiClient googleApiClient;

    Key mUsedKey;

    private HashMap<Integer, BleListener> mBleEventCallback = new HashMap<>();
   /**
    * While true, getBleManager throws IllegalStateException for every caller.
    */
   boolean endingBooking = false;
    private boolean isTimeSet = false;

    private void listenBleEvent() {
        CalleBexService2 service = this;
        mBleManager.addCallback(new BleEventListener() {
            @Override
            public void onEvent(EventValue eventValue) {

                OtaOperation operation = EventDecoder.getOperation(eventValue.getEventByte());
                OtaState state = EventDecoder.getState(eventValue.getEventByte());

                OtaLogger.log(Log.DEBUG,"CalleBexService","General action event ["+ operation + ", " + state + "], registered callback: " + service.mBleEventCallback.size());

                // For engine and door actions vehicle data is requested first; other events go
                // straight to listeners.
                if (Arrays.asList(OtaOperation.ENGINE_START, OtaOperation.ENGINE_STOP,
                        OtaOperation.LOCK_DOORS, OtaOperation.UNLOCK_DOORS).contains(operation)) {
                    getVehicleDataOnEvent(eventValue);
                } else {
                    service.log("listenBleEvent", "Registered listeners:" + service.mBleEventCallback.size(), LogSource.CSM, "onActionPerformed",
                            "Op:" + operation +",St:" + state , true);

                    dispatchBleActionPerformed(operation,state);
                }
            }

            @Override
            public void onBluetoothStateChanged(BluetoothState newState, BluetoothState oldState) {

                OtaLogger.log(Log.INFO,"CalleBexService","General bluetooth state changed event, registered callback: " + service.mBleEventCallback.size());

                if (newState == BluetoothState.DISCONNECTED) {
                    // A new connection must configure the RTC again, so the flag is cleared here.
                    resetVehicleEndDelayCounter();
                    isTimeSet = false;
                }

                // Only these three transitions are logged, but every transition is dispatched
                // below.
                if ((newState == BluetoothState.CONNECTED && oldState == BluetoothState.CONNECTING)
                        || (newState == BluetoothState.DISCONNECTED && oldState == BluetoothState.CONNECTED)
                        || (newState == BluetoothState.DISCONNECTED && oldState == BluetoothState.DISCONNECTING)) {
                    service.log("listenBleEvent", null, LogSource.CSM, "onBluetoothStateChanged::" + newState.toString(), null, true);
                }
                dispatchBleStateChanged(newState,oldState);
            }
        });
    }

    final void getVehicleDataOnEvent(EventValue eventValue) {
        try {
            getBleManager().requestVehicleData(mUsedKey, true, getSecurityManager().getSessionKey(), new BleDataRequest(eventValue));
        } catch (Exception e) {
            OtaOperation operation = EventDecoder.getOperation(eventValue.getEventByte());
            OtaState state = EventDecoder.getState(eventValue.getEventByte());
            log("listenBleEvent", "Registered listeners:" + mBleEventCallback.size(), LogSource.CSM, "onActionPerformed",
                    "Op:" + operation + ",St:" + state + ",Error:Exception", false);

            dispatchBleActionPerformed(operation,state);
        }
    }



    /**
     * Iterates a HashMap, so listener order is not fixed; listeners added or removed from inside a
     * callback make the iterator throw ConcurrentModificationException.
     */
    private void dispatchBleActionPerformed(OtaOperation operation, OtaState state) {
        for (Iterator<BleListener> iterator = mBleEventCallback.values().iterator();
             iterator.hasNext(); ) {
            BleListener current = iterator.next();

            // Null entries can be stored in the map and are skipped.
            if (current != null) {
                current.onActionPerformed(operation,state);
            }
        }
    }

    private void dispatchBleStateChanged(BluetoothState newState, BluetoothState oldState) {
        for (Iterator<BleListener> iterator = mBleEventCallback.values().iterator();
             iterator.hasNext(); ) {
            BleListener current = iterator.next();

            if (current != null) {
                current.onBluetoothStateChanged(newState,oldState);
            }
        }
    }

    final void configureCsmTime(final String tag, final BleErrorCallback callback, final BleError error, final Task task) {

        // The time is already set: only report the error
        if (isTimeSet) {
            log(tag, "configureCsmTime", LogSource.EXTERNAL, "onSdkBleError::" + error, "Time already set",  true);
            if (callback != null) {
                callback.onBleError(error);
            }
            return;
        }

        // Any other error does not need the time to be set
        if (error != BleError.NO_TIME_SET
                && error != BleError.KEY_INVALID
                && error != BleError.KEY_TOO_EARLY
                && error != BleError.KEY_TOO_LATE) {

            log(tag, "configureCsmTime", LogSource.EXTERNAL, "onSdkBleError::" + error, "No need to set time for this error",  true);
            if (callback != null) {
                callback.onBleError(error);
            }
            return;
        } else {

            CalleBexService2 service = this;
            getBleManager().registerRtcTimeCallback(new RtcTimeCallback() {
                @Override
                public void onTimeRevoked(RtcTime rtcTime) {
                    OtaLogger.log(Log.DEBUG,"CalleBexService","Rtc time revoked, Flag: " + rtcTime.getAction().toString() + ", random: " + rtcTime.getRandom() + ", time ok ? " + rtcTime.isTimeSet());

                    // Passing this callback keeps the configured and error results on the same
                    // listener that received the revocation.
                    service.configureRtcTime(rtcTime, this);
                }

                @Override
                public void onRtcConfigured() {
                    OtaLogger.log(Log.INFO,"CalleBexService","rtc time configured");
                    service.log(tag + "::configureCsmTime", null, LogSource.INTERNAL,
                            "onRtcConfigured", "RTC has been configured next will be blocked", true);
                    // Stays true until the next DISCONNECTED state, which forces the time to be
                    // set again on the next connection.
                    service.isTimeSet = true;
                    // The pending task runs only after the RTC is configured, never on the error
                    // path.
                    if (task != null) {
                        task.execute();
                    }
                }

                @Override
                public void onBleError(BleError error) {
                    service.log(tag + "::configureCsmTime", null, LogSource.INTERNAL, "onSdkBleError::" + error, null, false);

                    OtaLogger.log(Log.INFO,"CalleBexService","Error during ask time validity ! " + error);
                    if (callback != null) {
                        callback.onBleError(error);
                    }
                }
            });
        }
    }

    /**
     * Work deferred until the RTC has been configured; configureCsmTime runs it at most once per
     * configuration.
     */
    public static abstract class Task {

        public abstract void execute();
    }



    protected void setNfcEnabled(boolean enabled) {
        getSecurityManager().setNfcEnabled(enabled);
    }

    protected void readRssi(final BleReadRssiCallback callback) {
        // Authentication is checked before the manager is touched, so an unauthenticated call
        // never creates a BleManager.
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }

        getBleManager().readRssi(new RssiCallback() {
            @Override
            public void onRssiRead(int rssi, int timeleft) {
                // The caller's callback may be null; results are then dropped.
                if (callback != null) {
                    callback.onRssiRead(rssi, timeleft);
                }
            }

            @Override
            public void onBleError(BleError e) {
                if (callback != null) {
                    callback.onBleError(e);
                }
            }
        });
    }

    protected void stopReadRssi() {
        if (getSecurityManager().isAuthenticated()) {
            getBleManager().stopRssiRead();
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }

    private BleManager getBleManager() {
        synchronized (locker) {
            // Every BLE entry point passes through this lock, so the manager is created at most
            // once and listenBleEvent is registered only with that single instance.
            if (!isDeviceSupportBle()) {
                throw new RuntimeException("Trying to use a Bluetooth Low Energy feature on Android SDK API < 18");
            }

            // While a booking is being ended, every BLE access throws, even when a manager already
            // exists.
            if (endingBooking) {
                String errorMessage = "Key is being ended, please wait for response to this command before any further operations";
                OtaLogger.log(Log.ERROR,"CalleBexService",errorMessage);
                throw new IllegalStateException(errorMessage);
            }

            // Creation is lazy; when no virtual key is found the manager stays null, this call
            // returns null, and the next call tries again.
            if (mBleManager == null) {
                // The used key is loaded from the database only when none is held yet; an existing
                // mUsedKey is kept as is.
                if(mUsedKey == null) {
                    Key key = KeyDao.getUsedKey();
                    if(key == null) {
                        String errorMessage = "No enabled and used key found, create and enable a key first, or switch to an enabled key";
                        OtaLogger.log(Log.ERROR,"CalleBexService",errorMessage);
                        throw new IllegalStateException(errorMessage);
                    }
                    setUsedKey(key);
                }

                VirtualKey virtualKey = KeyRepository.getVirtualKey(mUsedKey, false);
                if(virtualKey != null) {
                    mBleManager = new BleManager(this, virtualKey.getKey(), googleApiClient);
                    listenBleEvent();
                }
                else {
                    OtaLogger.log(Log.ERROR,"CalleBexService","The key used right now does not seems to be enabled");
                }
            }
            return mBleManager;
        }
    }
}
