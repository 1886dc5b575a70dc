package com.callebex.sdk.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.callebex.sdk.api.ApiResponseCallback;
import com.callebex.sdk.api.VehicleKeyApi;
import com.callebex.sdk.api.request.OtaSessionPayload;
import com.callebex.sdk.core.converter.DataConverter;
import com.callebex.sdk.core.receiver.BleStateReceiver;
import com.callebex.sdk.core.receiver.NfcEventReceiver;
import com.callebex.sdk.core.receiver.SdkCallback;
import com.callebex.sdk.core.receiver.SdkStateListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LastVehicleSynthesis;
import com.callebex.sdk.database.Vehicle;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.nfc.NfcCardSession;
import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.core.exception.CoreException;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.callebex.sdk.service.object.response.OtaKey;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.a.a.a.a_2;

/**
 * Bound-less Android service that owns the SDK's receivers, the Google API client and the
 * VehicleKeyApi. Database work runs on databaseExecutor; results reach callers through mainThread.
 */
public class CalleBexService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SdkCallback, SdkStateListener {
    /**
     * TAG is also the SharedPreferences file name, so renaming it drops the stored environment and
     * every install falls back to PRODUCTION.
     */
    private static final String TAG = "CalleBexService";
    // Control-flow state counters updated throughout the class
    static int opCounter;
    static int flowIndex;
    /**
     * This is the preference key under which the environment name is stored, not the environment
     * itself.
     */
    private static final String URL_KEY = "PRODUCTION";
    /**
     * Holds the application context, not the service, so this static reference does not keep a
     * destroyed service alive.
     */
    protected static Context mContext;
    /**
     * Assigned by the background task in switchToKey; callbacks posted afterwards read it on the
     * main thread.
     */
    Key mUsedKey;
    private BleStateReceiver bleStateReceiver;
    private NfcEventReceiver nfcReceiver;
    private GoogleApiClient googleApiClient;
    /**
     * A single thread runs key lookups and inserts one at a time in submission order, so two
     * switches cannot interleave a read with an insert.
     */
    Executor databaseExecutor = Executors.newSingleThreadExecutor();
    /**
     * Posting here delivers callbacks on the UI thread whichever thread produced the result.
     */
    Handler mainThread = new Handler(Looper.getMainLooper());
    VehicleKeyApi mApi;
    private boolean isTimeSet = false;

    public abstract static class Task {
        public abstract void run();
    }

    enum LogSource {
        CSM,
        EXTERNAL,
        INTERNAL
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onCreate() {
        super.onCreate();

        a_2.a(this);


        // Must run before any Delete or Key query. The second argument turns ActiveAndroid logging
        // off.
        ActiveAndroid.initialize(this, false);


        resetLogState();

        mContext = getApplicationContext();

        // The stored string must equal a Url constant name, or Url.valueOf throws and onCreate
        // fails. Nothing stored yields PRODUCTION.
        Url server = Url.valueOf(getSharedPreferences(TAG, Context.MODE_PRIVATE).getString(URL_KEY, Url.PRODUCTION.toString()));
        initializeApi();
        OtaLogger.log(Log.VERBOSE, "OTA keys", "********************************************************************");
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* SDK KeyCore Android v3.10.1");
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* SDK Environment " + server + " : " + server.getUrl());
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* SDK APP ID key " + getSecurityManager().getAppId());
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* Device support NFC ? " + getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC));
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* Device support BLE ? " + getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* Device Manufacturer " + Build.MANUFACTURER);
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* Device Model " + Build.MODEL);
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* Device API version " + Build.VERSION.SDK_INT);
        OtaLogger.log(Log.VERBOSE, "OTA keys", "********************************************************************");

        // Registration is skipped for any receiver field that is already set, so calling this
        // again does not register twice.
        initBroadcastReceivers();

        initGoogleApiClient();
        int i = opCounter + 38;
        int i1 = ~i + ((i & ~0) << 1);
        flowIndex = i1 % 128;
        int i2 = i1 % 2;
    }

    /**
     * The client is built once, but connect() is called on every invocation, including when it
     * already existed.
     */
    private void initGoogleApiClient() {
        int i = flowIndex + 103;
        opCounter = i % 128;
        l1: {
            if ((i % 2 != 0 ? 1 : 0) != 1) {
                if (this.googleApiClient != null) {
                    break l1;
                }
            } else {
                GoogleApiClient googleApiClient = this.googleApiClient;
                ((CalleBexService) null).superHashCode();
                if (googleApiClient != null) {
                    break l1;
                }
            }
            // This service is both the connection listener and the failure listener, and only the
            // location API is requested.
            this.googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
            int i1 = flowIndex;
            int i2 = i1 & 0x69;
            int i3 = ((i1 ^ 0x69 | i2) << 1) - ~-((i1 | 0x69) & ~i2) - 1;
            opCounter = i3 % 128;
            int i4 = i3 % 2;
        }
        this.googleApiClient.connect();
        int i1 = opCounter;
        int i2 = (i1 & ~0x23 | ~i1 & 0x23) - ~((i1 & 0x23) << 1) - 1;
        flowIndex = i2 % 128;
        int i3 = i2 % 2;
    }

    /**
     * The Bluetooth receiver is registered with the system because adapter state broadcasts come
     * from the platform. The NFC receiver is registered locally because its action is only sent
     * inside the app.
     */
    private void initBroadcastReceivers() {
        int i = opCounter + 91 - 1;
        int i1 = ((i | 0xffffffff) << 1) - ~i;
        flowIndex = i1 % 128;
        l1: {
            if ((i1 % 2 == 0 ? 1 : 0) != 0) {
                BleStateReceiver bleStateReceiver = this.bleStateReceiver;
                int length = ((Object[]) null).length;
                if (bleStateReceiver != null) {
                    break l1;
                }
            } else if (this.bleStateReceiver != null) {
                break l1;
            }
            this.bleStateReceiver = new BleStateReceiver(this);
            // Same action string as BluetoothAdapter.ACTION_STATE_CHANGED.
            IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
            registerReceiver(this.bleStateReceiver, filter);
            int i2 = flowIndex;
            int i3 = ((i2 | 0x1c) << 1) - (i2 ^ 0x1c);
            int i4 = ~i3 + ((i3 & ~0) << 1);
            opCounter = i4 % 128;
            int i5 = i4 % 2;
        }
        if (this.nfcReceiver == null) {
            NfcCardSession cardSession = new NfcCardSession(this);
            NfcEventReceiver nfcEventReceiver = new NfcEventReceiver(cardSession, this);
            this.nfcReceiver = nfcEventReceiver;
            // A LocalBroadcastManager registration must be undone through LocalBroadcastManager,
            // which is what destroyBroadcastReceivers does.
            LocalBroadcastManager.getInstance(this).registerReceiver(nfcEventReceiver, new IntentFilter("com.callebex.sdk.NFC_EVENT"));
            int i2 = flowIndex;
            int i3 = (i2 & 0x5d) + (i2 | 0x5d);
            opCounter = i3 % 128;
            if (i3 % 2 != 0) {
            }
        }
        int i2 = flowIndex;
        int i3 = (i2 & 3) + (i2 | 3);
        opCounter = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * Each unregister swallows its own exception, so a failure on the Bluetooth receiver still
     * lets the NFC receiver be removed.
     */
    private void destroyBroadcastReceivers() {
        int i = flowIndex;
        int i1 = i & 0x25;
        int i2 = -(-(i ^ 0x25 | i1));
        int i3 = ((i1 | i2) << 1) - (i2 ^ i1);
        opCounter = i3 % 128;
        l1: {
            if ((i3 % 2 != 0 ? 59 : 62) != 62) {
                BleStateReceiver bleStateReceiver = this.bleStateReceiver;
                ((CalleBexService) null).superHashCode();
                if ((bleStateReceiver != null ? 0 : 1) == 1) {
                    break l1;
                }
            } else if ((this.bleStateReceiver != null ? 47 : 13) == 13) {
                break l1;
            }
            int i4 = flowIndex + 24 - 0 - 1;
            opCounter = i4 % 128;
            int i5 = i4 % 2;
            try {
                // Context.unregisterReceiver throws IllegalArgumentException for a receiver that
                // is not registered. The catch ends only this block.
                unregisterReceiver(this.bleStateReceiver);
            } catch (Exception e) {
                break l1;
            }
            int i6 = opCounter;
            int i7 = i6 & 0x67;
            int i8 = -(-(i6 | 0x67));
            int i9 = ((i7 | i8) << 1) - (i8 ^ i7);
            flowIndex = i9 % 128;
            int i10 = i9 % 2;
        }
        l2: {
            if ((this.nfcReceiver != null ? 7 : 58) == 7) {
                int i4 = opCounter;
                int i5 = i4 & ~0x5d | ~i4 & 0x5d;
                int i6 = -(-((i4 & 0x5d) << 1));
                int i7 = (i5 & i6) + (i6 | i5);
                flowIndex = i7 % 128;
                int i8 = i7 % 2;
                try {
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.nfcReceiver);
                } catch (Exception e) {
                    break l2;
                }
                int i9 = opCounter;
                int i10 = (i9 & 0x66) + (i9 | 0x66) - 1;
                flowIndex = i10 % 128;
                int i11 = i10 % 2;
                return;
            }
        }
        int i4 = flowIndex;
        int i5 = (i4 ^ 0x40) + ((i4 & 0x40) << 1) - 0 - 1;
        opCounter = i5 % 128;
        int i6 = i5 % 2;
    }

    /**
     * Binding is not offered; callers get no IBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        int i = flowIndex;
        int i1 = i ^ 0x6b;
        int i2 = ((i & 0x6b | i1) << 1) - i1;
        opCounter = i2 % 128;
        int i3 = i2 % 2;
        int i4 = flowIndex;
        int i5 = ((i4 | 0x41) << 1) - (~i4 & 0x41 | i4 & ~0x41);
        opCounter = i5 % 128;
        if ((i5 % 2 != 0 ? 6 : 76) != 6) {
            return null;
        }
        int i6 = 83 / 0;
        return null;
    }

    /**
     * googleApiClient is non-null here after onCreate, because initGoogleApiClient always builds
     * one before connecting.
     */
    @Override
    public void onDestroy() {
        int i = opCounter;
        int i1 = (i ^ 0x71) + ((i & 0x71) << 1);
        flowIndex = i1 % 128;
        if ((i1 % 2 == 0 ? 1 : 0) != 1) {
            super.onDestroy();
            destroyBroadcastReceivers();
            this.googleApiClient.disconnect();
        } else {
            super.onDestroy();
            destroyBroadcastReceivers();
            this.googleApiClient.disconnect();
            ((CalleBexService) null).superHashCode();
        }
        int i2 = flowIndex;
        int i3 = i2 & 0xf;
        int i4 = i3 + (i2 ^ 0xf | i3);
        opCounter = i4 % 128;
        if ((i4 % 2 != 0 ? 9 : 69) != 9) {
            return;
        }
        int i5 = 31 / 0;
    }

    /**
     * Wipes all stored vehicle and key data and resets session state. It is called when the
     * environment changes.
     */
    private void resetSdkValues() {
        OtaLogger.log(Log.WARN, TAG, "resetSdkValues() erase all data");

        // If one delete throws, the deletes after it are skipped, but the state reset below still
        // runs.
        try {
            new Delete().from(VehicleSynthesis.class).execute();
            new Delete().from(LastVehicleSynthesis.class).execute();
            new Delete().from(VirtualKey.class).execute();
            new Delete().from(Vehicle.class).execute();
            new Delete().from(Key.class).execute();

            int i = flowIndex;
            int i1 = i & 0x5b;
            int i2 = ((i ^ 0x5b | i1) << 1) - ((i | 0x5b) & ~i1);
            opCounter = i2 % 128;
            int i3 = i2 % 2;
        } catch (Exception e) {
            OtaLogger.log(Log.WARN, TAG, "resetSdkValues() Exception: " + e.getLocalizedMessage());
        }

        // Invalidation, the time flag and the Bluetooth shutdown happen even when the database
        // wipe failed.
        getSecurityManager().setValid(false);

        this.isTimeSet = false;

        killBluetooth();

        // Reading the token generates a new one; its value is kept out of the log
        getSecurityManager().getAccessDeviceToken();
        OtaLogger.log(Log.DEBUG, TAG, "New AccessDeviceToken generated");

        // Called from configureEnvironment, this still reads the old environment, because the new
        // one is stored only after the reset. configureEnvironment then replaces mApi.
        SharedPreferences preferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        Url server = Url.valueOf(preferences.getString(URL_KEY, Url.PRODUCTION.toString()));
        this.mApi = new VehicleKeyApi(this, server);
        int i = flowIndex + 26 - 1;
        opCounter = i % 128;
        int i1 = i % 2;
    }

    private void initializeApi() {
        SharedPreferences preferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String serverUrl = preferences.getString(URL_KEY, Url.PRODUCTION.toString());
        Url server = Url.valueOf(serverUrl);
        this.mApi = new VehicleKeyApi(this, server);
        int i = opCounter;
        int i1 = (i & 0x13) + (i | 0x13);
        flowIndex = i1 % 128;
        int i2 = i1 % 2;
    }

    /**
     * A null server is only logged. A server equal to the stored one returns without a reset. Any
     * other value wipes data first, then stores the new name and builds a new API client.
     */
    protected void configureEnvironment(Url server) {
        int i = flowIndex + 54;
        int i1 = 0;
        int i2 = i - 0 - 1;
        opCounter = i2 % 128;
        int i3 = i2 % 2;
        if ((server != null ? 27 : 95) != 95) {
            int i4 = opCounter;
            int i5 = (i4 & 0xc) + (i4 | 0xc);
            int i6 = ~i5 + ((i5 & ~0) << 1);
            flowIndex = i6 % 128;
            SharedPreferences preferences;
            l1: {
                if ((i6 % 2 == 0 ? 1 : 0) != 0) {
                    preferences = getSharedPreferences(TAG, 1);
                    if ((Url.valueOf(preferences.getString(URL_KEY, Url.PRODUCTION.toString())) == server ? 1
                            : i1) == 0) {
                        break l1;
                    }
                } else {
                    preferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
                    if ((Url.valueOf(preferences.getString(URL_KEY, Url.PRODUCTION.toString())) == server ? 7
                            : 27) == 27) {
                        break l1;
                    }
                }
                int i7 = opCounter;
                int i8 = i7 & 0x79;
                int i9 = i7 | 0x79;
                int i10 = ((i8 | i9) << 1) - (i9 ^ i8);
                flowIndex = i10 % 128;
                OtaLogger.log((i10 % 2 == 0 ? 23 : 86) != 86 ? Log.INFO : Log.WARN, TAG,
                        "configureEnvironment() Environment already configured with this value");
                return;
            }
            resetSdkValues();
            // apply() writes to disk asynchronously, but the in-memory preferences change at once,
            // so the next getString already sees the new name.
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString(URL_KEY, server.toString());
            edit.apply();
            this.mApi = new VehicleKeyApi(this, server);
            int i7 = flowIndex + 89;
            opCounter = i7 % 128;
            int i8 = i7 % 2;
            return;
        }
        OtaLogger.log(Log.ERROR, TAG, "configureEnvironment() field missing");
        int i4 = flowIndex;
        int i5 = i4 & 0x5f;
        int i6 = (i4 | 0x5f) & ~i5;
        int i7 = -(-(i5 << 1));
        int i8 = (i6 ^ i7) + ((i6 & i7) << 1);
        opCounter = i8 % 128;
        if ((i8 % 2 != 0 ? 65 : 32) != 65) {
            return;
        }
        int i9 = 56 / 0;
    }

    /**
     * Requires an authenticated SDK, or CoreException is thrown. A null key, a null id, or an id
     * that fails the value check all end in the same NullPointerException.
     */
    protected void switchToKey(final OtaKey otaKey, final SwitchToKeyCallback callback) {
        int i = flowIndex;
        int i1 = i & 0x53;
        int i2 = i1 + (i ^ 0x53 | i1);
        opCounter = i2 % 128;
        int i3 = i2 % 2;
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if ((otaKey != null ? 27 : 6) == 27) {
            int i4 = flowIndex + 113;
            opCounter = i4 % 128;
            int i5 = i4 % 2;
            if ((otaKey.getOtaId() != null ? 8 : 30) != 30) {
                int i6 = flowIndex + 70;
                int i7 = 0;
                int i8 = i6 - 0 - 1;
                opCounter = i8 % 128;
                if ((i8 % 2 != 0 ? 68 : 9) != 9 ? otaKey.getOtaId().longValue() != 1L : otaKey.getOtaId().longValue() != 0L) {
                    l1: {
                        // When the requested id equals the key already in use, the callback
                        // receives the current key. Bluetooth and the database are left untouched.
                        if ((mUsedKey != null ? 68 : 11) == 68) {
                            int i9 = opCounter;
                            int i10 = (i9 & 0x6f) + (i9 | 0x6f);
                            flowIndex = i10 % 128;
                            if ((i10 % 2 == 0 ? 0 : 1) != 0) {
                                if ((!mUsedKey.getOtaId().equals(otaKey.getOtaId()) ? 1 : i7) == 1) {
                                    break l1;
                                }
                            } else {
                                boolean equals = mUsedKey.getOtaId().equals(otaKey.getOtaId());
                                int i11 = 60 / 0;
                                if ((equals ? 76 : 68) == 68) {
                                    break l1;
                                }
                            }
                            OtaLogger.log(Log.WARN, TAG, "Key is already used");
                            if (callback != null) {
                                this.mainThread.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        callback.onKeySwitched(DataConverter.convert(CalleBexService.access$000(CalleBexService.this)));
                                    }
                                });
                                int i11 = opCounter;
                                int i12 = i11 & ~0x6f | ~i11 & 0x6f;
                                int i13 = -(-((i11 & 0x6f) << 1));
                                int i14 = (i12 & i13) + (i13 | i12);
                                flowIndex = i14 % 128;
                                int i15 = i14 % 2;
                            }
                            int i11 = flowIndex;
                            int i12 = i11 & 0x49;
                            int i13 = (i11 | 0x49) & ~i12;
                            int i14 = i12 << 1;
                            int i15 = (i13 & i14) + (i13 | i14);
                            opCounter = i15 % 128;
                            int i16 = i15 % 2;
                            return;
                        }
                    }
                    // Runs off the caller's thread. Bluetooth is stopped before the key changes,
                    // so no connection continues under the previous key.
                    this.databaseExecutor.execute(new Runnable() {
                        @Override
                        public final void run() {
                            CalleBexService.this.killBluetooth();


                            Key key = Key.getKey(otaKey.getOtaId().longValue());
                            // Stamped before the update/insert split, so both paths persist the
                            // new lastUsedAt.
                            otaKey.setLastUsedAt(new Date());
                            if (key != null) {
                                Key.updateKey(key, otaKey);
                                OtaLogger.log(Log.WARN, CalleBexService.TAG, "Key already existed in the database (UPDATED) - " + otaKey.getFirstname() + " " + otaKey.getLastname());
                                mUsedKey = key;
                            } else {
                                // Keys seen for the first time are stored as ACTIVE. Existing keys
                                // keep the status applied by updateKey.
                                otaKey.setStatus("ACTIVE");

                                Key.insertKey(otaKey);
                                OtaLogger.log(Log.WARN, CalleBexService.TAG, "Key has been inserted into the database - " + otaKey.getFirstname() + " " + otaKey.getLastname());
                                // The key is read back after the insert so mUsedKey holds the
                                // stored row rather than the incoming object.
                                mUsedKey = Key.getKey(otaKey.getOtaId().longValue());
                            }

                            // Posted only after mUsedKey is assigned, so the callback sees the key
                            // just switched to.
                            if (callback != null) {
                                mainThread.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        callback.onKeySwitched(DataConverter.convert(mUsedKey));
                                    }
                                });
                            }
                        }
                    });
                    int i9 = opCounter + 54;
                    int i10 = ~i9 + ((i9 & ~0) << 1);
                    flowIndex = i10 % 128;
                    int i11 = i10 % 2;
                    return;
                }
            }
        }
        throw new NullPointerException("key cannot be null");
    }

    protected String getAppId() {
        int i = flowIndex;
        int i1 = (i & 0x7e) + (i | 0x7e);
        int i2 = (i1 & ~0) + (i1 | 0xffffffff);
        opCounter = i2 % 128;
        String appId;
        if ((i2 % 2 != 0 ? 0 : 1) != 1) {
            appId = getSecurityManager().getAppId();
            ((CalleBexService) null).superHashCode();
        } else {
            appId = getSecurityManager().getAppId();
        }
        return appId;
    }

    /**
     * A null request and an invalid request both throw IllegalArgumentException, with different
     * messages. If the SDK is already authenticated, onAuthenticated is called at once on the
     * caller's thread and no request is sent.
     */
    protected void openSession(final OtaSessionRequest otaSessionRequest, final AuthenticateCallback callback) {
        int i = opCounter;
        int i1 = i ^ 0x71;
        int i2 = 1;
        int i3 = -(-((i & 0x71) << 1));
        int i4 = (i1 ^ i3) + ((i3 & i1) << 1);
        flowIndex = i4 % 128;
        int i5 = i4 % 2;
        int i6 = 63;
        if ((otaSessionRequest != null ? 22 : 44) == 22) {
            int i7 = opCounter;
            int i8 = (i7 & 0x62) + (i7 | 0x62);
            int i9 = ((i8 | 0xffffffff) << 1) - ~i8;
            flowIndex = i9 % 128;
            int i10 = i9 % 2;
            if (otaSessionRequest.isValid()) {
                if ((getSecurityManager().isAuthenticated() ? 27 : 62) != 62) {
                    int i11 = flowIndex;
                    int i12 = (i11 & 0x1c) + (i11 | 0x1c) - 0 - 1;
                    opCounter = i12 % 128;
                    int i13 = i12 % 2;
                    if ((callback == null ? 33 : i6) != 33) {
                        int i14 = opCounter;
                        int i15 = (i14 ^ 0x19) - ~-(-((i14 & 0x19) << 1)) - 1;
                        flowIndex = i15 % 128;
                        int i16 = i15 % 2;
                        callback.onAuthenticated();
                        int i17 = opCounter;
                        int i18 = i17 ^ 0x79;
                        int i19 = ((i17 & 0x79 | i18) << 1) - i18;
                        flowIndex = i19 % 128;
                        int i20 = i19 % 2;
                    }
                    int i14 = opCounter;
                    int i15 = i14 & 0x1f;
                    int i16 = i15 + (i14 ^ 0x1f | i15);
                    flowIndex = i16 % 128;
                    if ((i16 % 2 == 0 ? 0 : i2) != 0) {
                        return;
                    }
                    int i17 = 9 / 0;
                    return;
                }
                openInternalSession(otaSessionRequest, callback);
                int i11 = flowIndex + 52 - 0 - 1;
                opCounter = i11 % 128;
                if ((i11 % 2 != 0 ? 0 : i2) != 0) {
                    return;
                }
                int i12 = 27 / 0;
                return;
            }
        }
        String message;
        if (otaSessionRequest == null) {
            int i7 = flowIndex;
            int i8 = ((i7 | 0x3f) << 1) - (~i7 & 0x3f | i7 & ~0x3f);
            opCounter = i8 % 128;
            int i9 = i8 % 2;
            message = "OtaSessionRequest object cannot be null";
        } else {
            int i7 = flowIndex;
            int i8 = (i7 & 3) - ~-(-(i7 | 3)) - 1;
            opCounter = i8 % 128;
            int i9 = i8 % 2;
            message = "OtaSessionRequest has missing mandatory fields";
        }
        throw new IllegalArgumentException(message);
    }

    private void openInternalSession(OtaSessionRequest otaSessionRequest, final AuthenticateCallback callback) {
        // Locale.getLanguage() gives the bare language code, e.g. "en" for en_GB, so the region is
        // not sent.
        OtaSessionPayload otaSessionPayLoad = new OtaSessionPayload(otaSessionRequest);
        otaSessionPayLoad.setLocale(Locale.getDefault().getLanguage());

        // The device token is stored before the request goes out, so it is kept even if
        // authentication fails.
        getSecurityManager().setDeviceToken(otaSessionRequest.getDeviceToken());

        this.mApi.authenticate2(otaSessionPayLoad, new ApiResponseCallback() {
            @Override
            public final void onSuccess(Object obj) {
                // The callback is optional; a null callback makes success silent.
                if (callback != null) {
                    callback.onAuthenticated();
                }
            }

            @Override
            public final void onError(HttpStatus httpStatus, ApiCode errorCode) {
                CalleBexService.access$600(CalleBexService.this, callback, httpStatus, errorCode);
            }
        });
        int i = opCounter;
        int i1 = (i & 0x7a) + (i | 0x7a) - 1;
        flowIndex = i1 % 128;
        if ((i1 % 2 == 0 ? 24 : 67) != 67) {
            int i2 = 9 / 0;
        }
    }

    /**
     * Closing only calls getAccessDeviceToken(true). Receivers, the Google client and mApi stay as
     * they are.
     */
    protected void closeSession() {
        int i = flowIndex;
        int i1 = i & ~0x4b | ~i & 0x4b;
        int i2 = (i & 0x4b) << 1;
        int i3 = ((i1 | i2) << 1) - (i2 ^ i1);
        opCounter = i3 % 128;
        if (i3 % 2 != 0) {
        }
        getAccessDeviceToken(true);
        int i4 = flowIndex;
        int i5 = i4 & 0x6d;
        int i6 = ((i4 ^ 0x6d | i5) << 1) - ~-((i4 | 0x6d) & ~i5) - 1;
        opCounter = i6 % 128;
        int i7 = i6 % 2;
    }

}
