/*
 * Exposes a vehicle-key Bluetooth SDK service to React Native JavaScript. JS calls forward to the
 * service, and asynchronous SDK results come back through React Native callbacks. The service
 * reference arrives later, through a listener registered in the constructor, so every method that
 * uses it first checks it for null and answers at once if it is missing. Key lookup and enabling
 * switch the service to a key, connecting refuses while no key is in use, and door and engine
 * commands follow the connection. Bluetooth state changes and mid-command vehicle data updates are
 * emitted as device events rather than through callbacks, and one-element boolean arrays keep each
 * callback from firing twice.
 */
package host.exp.exponent;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.callebex.sdk.service.CalleBexService;
import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.callback.EnableKeyCallback;
import com.callebex.sdk.service.api.callback.EndKeyCallback;
import com.callebex.sdk.service.api.callback.GetKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.ble.callback.BleConnectionCallback;
import com.callebex.sdk.service.ble.callback.BleDisableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleDisconnectionCallback;
import com.callebex.sdk.service.ble.callback.BleEnableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleListener;
import com.callebex.sdk.service.ble.callback.BleLockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleUnlockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleVehicleDataCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.core.callback.ServiceStateCallback;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;
import com.callebex.sdk.service.object.response.OtaVehicleData;

/**
 * React Native module that exposes the CalleBex SDK to JS and forwards Bluetooth state changes as
 * "PairingStateChange" events.
 */
public class CalleBexBridge extends ReactContextBaseJavaModule implements BleListener {

    MainActivity activity;
    /**
     * Null until the application reports the service ready; every service-backed method below
     * tests it before use.
     */
    CalleBexService calleBexService;
    /**
     * Registration id passed with this listener to registerBleEvents once the service is ready.
     */
    private int idBleEvent = 125456;

    @Override
    public String getName(){
        // JavaScript finds the module under this name among the native modules.
        return "CalleBexBridge";
    }

    /**
     * Kept for emitting device events, reaching the current activity and looking up system
     * services.
     */
    ReactApplicationContext context;

    /**
     * The SDK service arrives asynchronously through MainApplication; until onServiceReady runs,
     * calleBexService is null. The application context must be a MainApplication or the cast
     * throws.
     */
    public CalleBexBridge(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
        ((MainApplication) reactContext.getApplicationContext())
                .setOnListenService(new ServiceStateCallback() {
                    @Override
                    public void onServiceReady(CalleBexService service) {
                        calleBexService = service;
                        // Registering this object as the BleListener is what makes
                        // onBluetoothStateChanged run and emit PairingStateChange events.
                        calleBexService.registerBleEvents(idBleEvent, CalleBexBridge.this);
                        calleBexService.setNfcEnabled(true);
                    }
                });

    }

    @ReactMethod
    public void configureEnvironment(String environment) {
        // No callback exists here, so a call made before the service is ready is silently dropped.
        if (calleBexService == null) return;

        System.out.println("configuring! " + environment);
        // Matching is exact and case-sensitive; any string other than the three names leaves the
        // environment as it was.
        if (environment.equals("qa")) {
            calleBexService.configureEnvironment(Url.QA);
        } else if (environment.equals("sandbox")) {
            calleBexService.configureEnvironment(Url.SANDBOX);
        } else if (environment.equals("production")) {
            calleBexService.configureEnvironment(Url.PRODUCTION);
        }
    }

    @ReactMethod
    public void accessDeviceToken(Callback cb) {
        if (calleBexService == null) {
            // Node-style callback: an error message first and a value second, so a missing service
            // gives ("No callebexService", null).
            cb.invoke("No callebexService",null);
            return;
        }
        System.out.println("accessDeviceToken");
        // On success the error slot is null and the token fills the second argument.
        cb.invoke(null, calleBexService.getAccessDeviceToken());
    }

    @ReactMethod
    public void openSessionWithToken(String token, final Callback successCb, final Callback errorCb) {
        if (calleBexService == null) { errorCb.invoke("No callebexService"); return; }
        // The token becomes an access-device session request. Success invokes successCb with no
        // arguments, and failure passes the ApiCode return code to errorCb.
        calleBexService.openSession(new OtaSessionRequest.AccessDeviceBuilder(token).create(), new AuthenticateCallback() {
            @Override
            public void onAuthenticated() {
                Log.i("CalleBexBridge", "onApiSuccess: ");
                successCb.invoke();
            }

            @Override
            public void onApiError(HttpStatus httpStatus, ApiCode apiCode) {
                Log.w("CalleBexBridge", "onApiError: "+ httpStatus);
                Log.w("CalleBexBridge", "onApiError: "+ apiCode.getReturnCode());
                // Only the ApiCode return code reaches JS; the HTTP status is logged but not
                // passed on.
                errorCb.invoke(apiCode.getReturnCode());
            }
        });
    }

    @ReactMethod
    public void authenticated(Callback cb) {
        // If the service is not ready, JS is told it is not authenticated.
        if (calleBexService == null) { cb.invoke(false); return; }
        System.out.println("authenticated? " + calleBexService.isAuthenticated());
        cb.invoke(calleBexService.isAuthenticated());
    }

    @ReactMethod
    public void currentKey(Callback cb) {
        // The cast makes invoke receive one null argument rather than a null varargs array.
        if (calleBexService == null) { cb.invoke((Object) null); return; }
        System.out.println("currentKey " + convertKey(calleBexService.getUsedKey()));
        // convertKey yields null when the service has no used key, so JS receives null in that
        // case too.
        cb.invoke(convertKey(calleBexService.getUsedKey()));
    }

    @ReactMethod
    public void keyWithId(int id, final Callback successCb, final Callback errorCb) {
        if (calleBexService == null) { errorCb.invoke("No callebexService"); return; }
        // The int id is widened to long for the request. The fetched key is then made current with
        // switchToKey before success is reported.
        calleBexService.getKey(new OtaKeyRequest.GetKeyBuilder().setOtaId((long) id).create(), new GetKeyCallback() {
            @Override
            public void onGetKey(final OtaKey otaKey) {
                System.out.println("unlock prefix keywithId onGetKey " + (otaKey != null ? otaKey.getOtaId() : "null"));
                calleBexService.switchToKey(otaKey, new SwitchToKeyCallback() {
                    @Override
                    public void onKeySwitched(OtaKey key) {
                        System.out.println("unlock prefix keywithId onKeySwitched " + (key != null ? key.getOtaId() : "null"));
                        // JS receives the key from getKey, converted to otaId and enabled; the key
                        // handed to onKeySwitched is only logged.
                        successCb.invoke(convertKey(otaKey));
                    }
                });


            }

            @Override
            public void onApiError(HttpStatus httpStatus, ApiCode apiCode) {
                errorCb.invoke(apiCode.getReturnCode());
            }
        });
    }

    @ReactMethod
    public void enableKey(int otaId, final Callback successCb, final Callback errorCb) {
        if (calleBexService == null) { errorCb.invoke("No callebexService"); return; }
        // Same chain as keyWithId: enable the key on the server, switch the service to it, then
        // report the enabled key.
        calleBexService.enableKey(new OtaKeyRequest.EnableKeyBuilder((long) otaId).create(), new EnableKeyCallback() {
            @Override
            public void onEnableKey(final OtaKey otaKey) {
                calleBexService.switchToKey(otaKey, new SwitchToKeyCallback() {
                    @Override
                    public void onKeySwitched(OtaKey key) {
                        System.out.println("unlock prefix enableKey onKeySwitched " + (key != null ? key.getOtaId() : "null"));
                        successCb.invoke(convertKey(otaKey));
                    }
                });

            }

            @Override
            public void onApiError(HttpStatus httpStatus, ApiCode apiCode) {
                errorCb.invoke(apiCode.getReturnCode());
            }
        });
    }

    @ReactMethod
    public void connectToVehicleWithCompletion(final Callback cb) {
        if (calleBexService == null) { cb.invoke("No callebexService"); return; }
        // Without a used key the service has no vehicle to connect to.
        if (calleBexService.getUsedKey() == null) { cb.invoke(BleError.TOKENS_EMPTY.toString()); return; }
        // Both log lines read getUsedKey again; the null check above guarantees a key is present
        // here.
        System.out.println("connecting!! " + calleBexService.getRemainingTokenAmount(calleBexService.getUsedKey()));
        System.out.println("connecting unlock prefix " + calleBexService.getUsedKey().getOtaId());

        // guards against invoking the callback more than once
        final boolean[] isCbCalled = {false};

        // JS receives 0 for success or the BleError name for failure, so the caller must tell a
        // number from a string.
        calleBexService.connect(new BleConnectionCallback() {
            @Override
            public void onConnected() {
                System.out.println("connected ? " + calleBexService.isConnectedToVehicle());
                if (!isCbCalled[0]) {
                    cb.invoke(0);
                    isCbCalled[0] = true;
                }
            }

            @Override
            public void onBleError(BleError bleError) {
                System.out.println("connect error " + bleError);
                // ALREADY_CONNECTED counts as success and is reported as 0, like a fresh
                // connection; any other first error is reported by its name.
                if (!isCbCalled[0] && bleError.equals(BleError.ALREADY_CONNECTED)) {
                    cb.invoke(0);
                    isCbCalled[0] = true;
                } else if (!isCbCalled[0]) {
                    cb.invoke(bleError.toString());
                    isCbCalled[0] = true;
                }
            }
        });
    }

    @ReactMethod
    public void disconnect(final Callback cb) {
        // All outcomes, including a missing service and a Bluetooth error, invoke cb with no
        // arguments, so JS only learns that the call finished.
        final boolean[] isCbCalled = {false};
        System.out.println("disconnecting!");
        // Answered before reaching the service, so JS still gets its completion.
        if (calleBexService == null) { cb.invoke(); return; }

        calleBexService.disconnect(new BleDisconnectionCallback() {
            @Override
            public void onDisconnected() {
                System.out.println("disconnected!");
                if (!isCbCalled[0]) {
                    cb.invoke();
                    isCbCalled[0] = true;
                }
            }

            @Override
            public void onBleError(BleError bleError) {
                System.out.println("Disconnect error ! " + bleError);
                if (!isCbCalled[0]) {
                    cb.invoke();
                    isCbCalled[0] = true;
                }
            }
        });
    }

    @ReactMethod
    public void unlockDoors(final Callback successCb, final Callback errorCb) {
        if (calleBexService == null) { errorCb.invoke("No callebexService"); return; }

        // Each callback fires at most once, and the error callback not after success has been
        // reported. React Native callbacks may only be invoked once.
        final boolean[] isErrCbCalled = {false};
        final boolean[] isSuccessCbCalled = {false};

        System.out.println("unlocking!");

        // The two boolean arguments are passed through unchanged to the SDK.
        calleBexService.unlockDoors(true, true, new BleUnlockDoorsCallback() {
            @Override
            public void onBleError(BleError bleError) {
                System.out.println("unlock error " + bleError);
                // NOT_CONNECTED, OPERATION_ABORTED, TIME_OUT_ACTION and TIME_OUT_VEHICLE_DATA go
                // to the success callback with "TIME_OUT". JS must therefore inspect the argument:
                // no argument means unlocked, and a string means the outcome is uncertain.
                if (!isSuccessCbCalled[0] && (bleError.equals(BleError.NOT_CONNECTED)
                        || bleError.equals(BleError.OPERATION_ABORTED) || bleError.equals(BleError.TIME_OUT_ACTION)
                        || bleError.equals(BleError.TIME_OUT_VEHICLE_DATA))) {
                    successCb.invoke("TIME_OUT");
                    isSuccessCbCalled[0] = true;
                } else {
                    // OPERATION_IN_PROGRESS also resolves through success, carrying the enum name.
                    // Every other error goes to errorCb, but only while success is still
                    // unreported.
                    if (!isSuccessCbCalled[0] && bleError.equals(BleError.OPERATION_IN_PROGRESS)) {
                        successCb.invoke(bleError.toString());
                        isSuccessCbCalled[0] = true;
                    } else if (!isErrCbCalled[0] && !isSuccessCbCalled[0]) {
                        errorCb.invoke(bleError.toString());
                        isErrCbCalled[0] = true;
                    }
                }

            }

            @Override
            public void onUnlockPerformed(boolean isUnlocked) {
                System.out.println("unlocked !");
                // isUnlocked is not inspected; any unlock report counts as success. For example,
                // NOT_CONNECTED followed by onUnlockPerformed sends "TIME_OUT" once, and the later
                // report is swallowed.
                if (!isSuccessCbCalled[0]) {
                    successCb.invoke();
                }
                isSuccessCbCalled[0] = true;
            }

            @Override
            public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                // Updates can arrive several times during one command, so they are emitted as
                // events rather than through the single-use callbacks.
                WritableMap m = convertVehicleData(otaVehicleData);
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("VehicleDataUpdated", m);
            }
        });
    }

    @ReactMethod
    public void lockDoors(final Callback successCb, final Callback errorCb) {
        if (calleBexService == null) { errorCb.invoke("No callebexService"); return; }

        // A single flag covers both callbacks, so whichever outcome arrives first is the only one
        // JS sees.
        final boolean[] isCbCalled = {false};

        System.out.println("locking!");

        calleBexService.lockDoors(true, new BleLockDoorsCallback() {
            @Override
            public void onBleError(BleError bleError) {
                System.out.println("lock error " + bleError);
                // Same classification as unlockDoors: the four connection and timeout errors
                // resolve as "TIME_OUT", OPERATION_IN_PROGRESS resolves with its name, and the
                // rest reject.
                if (!isCbCalled[0] && (bleError.equals(BleError.NOT_CONNECTED)
                        || bleError.equals(BleError.OPERATION_ABORTED) || bleError.equals(BleError.TIME_OUT_ACTION)
                        || bleError.equals(BleError.TIME_OUT_VEHICLE_DATA))) {
                    successCb.invoke("TIME_OUT");
                    isCbCalled[0] = true;
                } else {
                    if (!isCbCalled[0] && bleError.equals(BleError.OPERATION_IN_PROGRESS)) {
                        successCb.invoke(bleError.toString());
                        isCbCalled[0] = true;
                    } else if (!isCbCalled[0]) {
                        errorCb.invoke(bleError.toString());
                        isCbCalled[0] = true;
                    }
                }

            }

            @Override
            public void onLockPerformed(boolean isLocked) {

                System.out.println("locked !");
                // isLocked is not inspected; any lock report resolves the promise-like pair once.
                if (!isCbCalled[0]) {
                    successCb.invoke();
                }
                isCbCalled[0] = true;
            }

            @Override
            public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                WritableMap m = convertVehicleData(otaVehicleData);
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("VehicleDataUpdated", m);
            }
        });
    }

    @ReactMethod
    public void disableEngine(final Callback successCb, final Callback errorCb) {
        if (calleBexService == null) { errorCb.invoke("No callebexService"); return; }

        final boolean[] isErrCbCalled = {false};
        final boolean[] isSuccessCbCalled = {false};

        System.out.println("disabling engine!");

        // The boolean argument is passed through unchanged to the SDK.
        calleBexService.disableEngine(true, new BleDisableEngineCallback() {
            @Override
            public void onDisableEngine() {
                System.out.println("disabled!");
                if (!isSuccessCbCalled[0]) {
                    successCb.invoke();
                }
                isSuccessCbCalled[0] = true;
            }

            @Override
            public void onBleError(BleError bleError) {
                System.out.println("disable engine error " + bleError);
                // Errors are classified as in unlockDoors, with separate flags for success and
                // error.
                if (!isSuccessCbCalled[0] && (bleError.equals(BleError.NOT_CONNECTED)
                        || bleError.equals(BleError.OPERATION_ABORTED) || bleError.equals(BleError.TIME_OUT_ACTION)
                        || bleError.equals(BleError.TIME_OUT_VEHICLE_DATA))) {
                    successCb.invoke("TIME_OUT");
                    isSuccessCbCalled[0] = true;
                } else {
                    if (!isSuccessCbCalled[0] && bleError.equals(BleError.OPERATION_IN_PROGRESS)) {
                        successCb.invoke(bleError.toString());
                        isSuccessCbCalled[0] = true;
                    } else if (!isErrCbCalled[0] && !isSuccessCbCalled[0]) {
                        errorCb.invoke(bleError.toString());
                        isErrCbCalled[0] = true;
                    }
                }

            }

            @Override
            public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                // Engine state seen during the command reaches JS as a VehicleDataUpdated event.
                WritableMap m = convertVehicleData(otaVehicleData);
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("VehicleDataUpdated", m);
            }
        });
    }

    @ReactMethod
    public void endKey(Integer key, final Callback successCb, final Callback errorCb) {
        if (calleBexService == null) { errorCb.invoke("No callebexService"); return; }

        final boolean[] isErrCbCalled = {false};
        final boolean[] isSuccessCbCalled = {false};

        System.out.println("ending key!");

        // The boxed id is unboxed and widened to long for the end-key request.
        calleBexService.endKey(new OtaKeyRequest.EndKeyBuilder((long) key.intValue()).create(), new EndKeyCallback() {
            @Override
            public void onEndKey(OtaKey otaKey) {
                System.out.println("key ended!");
                if (!isSuccessCbCalled[0]) {
                    successCb.invoke();
                }
                // Only the first onEndKey reaches JS, and the ended key itself is not passed on.
                isSuccessCbCalled[0] = true;
            }

            @Override
            public void onApiError(HttpStatus httpStatus, ApiCode apiCode) {
                System.out.println("end key error " + apiCode.getReturnCode());
                if (!isErrCbCalled[0]) {
                    // Unlike openSessionWithToken, the return code is sent as its String.valueOf
                    // text.
                    errorCb.invoke(String.valueOf(apiCode.getReturnCode()));
                    isErrCbCalled[0] = true;
                }
            }
        });
    }

    @ReactMethod
    public void getVehicleData(final Callback successCb, final Callback errorCb) {
        if (calleBexService == null) { errorCb.invoke("No callebexService"); return; }
        final boolean[] isErrCbCalled = {false};
        // One read updates the data twice; a React Native callback may be invoked only once.
        final boolean[] isSuccessCbCalled = {false};

        System.out.println("getting vehicle data!");

        calleBexService.getVehicleData(new BleVehicleDataCallback() {
            @Override
            public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                if (!isSuccessCbCalled[0]) {
                    // Only the first update is converted and answered, as a map holding engineOn.
                    successCb.invoke(convertVehicleData(otaVehicleData));
                }
                isSuccessCbCalled[0] = true;
            }

            @Override
            public void onBleError(BleError bleError) {
                System.out.println("getVehicleData error " + bleError);
                // The flag is set even on the first call, so later errors are dropped, as are
                // errors after the data was answered.
                if (!isErrCbCalled[0] && !isSuccessCbCalled[0]) {
                    errorCb.invoke(bleError.toString());
                }
                isErrCbCalled[0] = true;
            }
        });
    }

    @ReactMethod
    public void enableBluetooth(Callback cb) {
        // The current activity is cast to MainActivity and asked to enable Bluetooth. When no
        // activity is attached, JS gets false.
        cb.invoke(context.getCurrentActivity() != null ? ((MainActivity) context.getCurrentActivity()).enableBluetooth() : false);
    }

    @ReactMethod
    public void connected(Callback cb) {
        if (calleBexService == null) { cb.invoke(false); return; }
        // False is also what JS receives while the service is not ready.
        cb.invoke(calleBexService.isConnectedToVehicle());
    }

    @ReactMethod
    public void isBackgroundAccessRestricted(Callback cb) {
        // The background-restriction status exists only from API level 24 (N); older devices
        // always report false.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // True only for RESTRICT_BACKGROUND_STATUS_ENABLED, meaning Data Saver is on and this
            // app is not exempt. The whitelisted and disabled statuses both give false.
            if (connectivityManager.getRestrictBackgroundStatus()
                    == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                cb.invoke(true);
            } else {
                cb.invoke(false);
            }
        } else {
            cb.invoke(false);
        }
    }

    @ReactMethod
    public void enableEngine(final Callback successCb, final Callback errorCb) {
        if (calleBexService == null) { errorCb.invoke("No callebexService"); return; }
        // Each callback fires at most once, and the error callback not after success.
        final boolean[] isErrCbCalled = {false};
        final boolean[] isSuccessCbCalled = {false};

        System.out.println("enabling engine!");

        // Unlike the door and disable-engine commands, no error is turned into a success here;
        // every BleError goes to errorCb.
        calleBexService.enableEngine(true, new BleEnableEngineCallback() {
            @Override
            public void onEnableEngine() {
                System.out.println("enabled!");
                if (!isSuccessCbCalled[0]) {
                    successCb.invoke();
                }
                isSuccessCbCalled[0] = true;
            }

            @Override
            public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                WritableMap m = convertVehicleData(otaVehicleData);
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("VehicleDataUpdated", m);
            }

            @Override
            public void onBleError(BleError bleError) {
                System.out.println("enableEngine error " + bleError);
                if (!isErrCbCalled[0] && !isSuccessCbCalled[0]) {
                    errorCb.invoke(bleError.toString());
                }
                // Set whether or not errorCb ran, so only the first error can ever reach JS.
                isErrCbCalled[0] = true;
            }
        });
    }

    private WritableMap convertVehicleData(OtaVehicleData data) {
        // A null payload is returned as null and emitted or answered as such.
        if (data == null) return null;
        WritableMap m = new WritableNativeMap();
        // Only the engine state is exposed to JS; no other vehicle data is copied.
        m.putBoolean("engineOn", data.isEngineRunning());
        return m;
    }

    private ReadableMap convertKey(OtaKey data) {
        // A null key maps to null, which currentKey passes to JS when no key is in use.
        if (data == null) return null;
        WritableMap m = new WritableNativeMap();
        // The Long id is narrowed with intValue, so ids beyond int range wrap; for example,
        // 4294967297 becomes 1. keyWithId and enableKey widen an int back, so ids survive a round
        // trip only within int range.
        m.putInt("otaId", data.getOtaId().intValue());
        m.putBoolean("enabled", data.isEnabled());
        return m;
    }

    @Override
    public void onBluetoothStateChanged(BluetoothState newState, BluetoothState oldState) {
        WritableMap m = Arguments.createMap();
        // Only newState is compared; oldState does not affect the event. Any state other than CONNECTED
        // reports isPaired false.
        if (newState.equals(BluetoothState.CONNECTED)) {
            m.putBoolean("isPaired", true);
        } else {
            m.putBoolean("isPaired", false);
        }
        // Emitted on every state change, even when isPaired does not change between two events.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("PairingStateChange", m);
    }

    @Override
    public void onActionPerformed(OtaOperation operation, OtaState state) {
    }

}
