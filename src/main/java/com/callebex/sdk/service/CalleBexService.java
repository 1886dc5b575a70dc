/*
 * Runs the SDK core as an Android service. It opens a backend session, keeps keys, vehicles and
 * vehicle data in the local database, and drives the CSM for the key in use over Bluetooth LE and
 * NFC. Most entry points ask the security manager first and throw CoreException when the SDK is
 * not authenticated. Backend calls go through mApi and fail through dispatchApiFailure. BLE work
 * goes through getBleManager, which builds a manager from the used key's virtual key when first
 * needed, and data returned by the CSM is merged into LastVehicleSynthesis by saveSynthesis.
 * onCreate must run first, since it builds mApi and the receivers.
 */
package com.callebex.sdk.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.callebex.sdk.OtaNotificationInterface;
import com.callebex.sdk.R;
import com.callebex.sdk.api.ApiResponseCallback;
import com.callebex.sdk.api.VehicleKeyApi;
import com.callebex.sdk.api.model.ApiOtaKey;
import com.callebex.sdk.api.model.ApiVehicle;
import com.callebex.sdk.api.request.OtaKeyPayload;
import com.callebex.sdk.api.request.OtaSessionPayload;
import com.callebex.sdk.api.request.PageRequest;
import com.callebex.sdk.core.converter.DataConverter;
import com.callebex.sdk.core.converter.EventByteUtil;
import com.callebex.sdk.core.receiver.BleStateReceiver;
import com.callebex.sdk.core.receiver.NfcEventReceiver;
import com.callebex.sdk.core.receiver.SdkCallback;
import com.callebex.sdk.core.receiver.SdkStateListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.RtcTime;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LastVehicleSynthesis;
import com.callebex.sdk.database.LogAction;
import com.callebex.sdk.database.Vehicle;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.cleanup.VirtualKeyRemover;
import com.callebex.sdk.database.dao.KeyDao;
import com.callebex.sdk.database.keys.ApiKeyDao;
import com.callebex.sdk.database.keys.DatabaseCallbacks;
import com.callebex.sdk.database.keys.DatabaseMigrator;
import com.callebex.sdk.database.keys.KeyRepository;
import com.callebex.sdk.database.keys.LastVehicleSynthesisDao;
import com.callebex.sdk.nfc.NfcCardSession;
import com.callebex.sdk.nfc.NfcDataStore;
import com.callebex.sdk.nfc.exception.NfcException;
import com.callebex.sdk.scan.BleManager;
import com.callebex.sdk.scan.callback.ApiResponseListener;
import com.callebex.sdk.scan.callback.BleDisconnectListener;
import com.callebex.sdk.scan.callback.BleEventListener;
import com.callebex.sdk.scan.callback.BleLinkListener;
import com.callebex.sdk.scan.callback.BleScanListener;
import com.callebex.sdk.scan.callback.ConnectResultListener;
import com.callebex.sdk.scan.callback.RssiCallback;
import com.callebex.sdk.scan.callback.RtcTimeCallback;
import com.callebex.sdk.scan.exception.BleException;
import com.callebex.sdk.scan.listener.BleVehicleDataListener;
import com.callebex.sdk.scan.listener.VehicleActionListener;
import com.callebex.sdk.security.SecurityManager;
import com.callebex.sdk.service.api.callback.ApiErrorCallback;
import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.callback.CreateKeyCallback;
import com.callebex.sdk.service.api.callback.EnableKeyCallback;
import com.callebex.sdk.service.api.callback.EndKeyCallback;
import com.callebex.sdk.service.api.callback.GenerateTokensCallback;
import com.callebex.sdk.service.api.callback.GetKeyCallback;
import com.callebex.sdk.service.api.callback.GetKeysCallback;
import com.callebex.sdk.service.api.callback.GetVehiclesCallback;
import com.callebex.sdk.service.api.callback.SyncVehicleDataCallback;
import com.callebex.sdk.service.api.callback.UpdateKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.ble.callback.BleConnectionCallback;
import com.callebex.sdk.service.ble.callback.BleDisableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleDisconnectionCallback;
import com.callebex.sdk.service.ble.callback.BleEnableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleErrorCallback;
import com.callebex.sdk.service.ble.callback.BleListener;
import com.callebex.sdk.service.ble.callback.BleLockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleReadRssiCallback;
import com.callebex.sdk.service.ble.callback.BleScanCallback;
import com.callebex.sdk.service.ble.callback.BleUnlockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionFiveCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionFourCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionOneCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionSixCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionThreeCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionTwoCallback;
import com.callebex.sdk.service.ble.callback.BleVehicleDataCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.core.callback.DataLoader;
import com.callebex.sdk.service.core.callback.ServiceStateCallback;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.core.exception.CoreException;
import com.callebex.sdk.service.nfc.callback.LastNfcDataCallback;
import com.callebex.sdk.service.nfc.callback.NfcEventCallback;
import com.callebex.sdk.service.nfc.enumerator.NfcError;
import com.callebex.sdk.service.object.DoorsState;
import com.callebex.sdk.service.object.SyncState;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.callebex.sdk.service.object.request.OtaVehicleRequest;
import com.callebex.sdk.service.object.response.OtaBooleanStringResponse;
import com.callebex.sdk.service.object.response.OtaEvent;
import com.callebex.sdk.service.object.response.OtaGeneratedTokenResponse;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaLastVehicleData;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaOtaKeyResponseArray;
import com.callebex.sdk.service.object.response.OtaState;
import com.callebex.sdk.service.object.response.OtaVehicle;
import com.callebex.sdk.service.object.response.OtaVehicleArrayResponse;
import com.callebex.sdk.service.object.response.OtaVehicleData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.danlew.android.joda.JodaTimeAndroid;

/**
 * Bound-less Android service that owns the SDK's receivers, the Google API client and the
 * VehicleKeyApi. Database work runs on databaseExecutor; results reach callers through mainThread.
 * <p>
 * This service interacts with the backend api, the sdk databases and the
 * BLE and NFC features. It also receives Google API connection callbacks and SDK callbacks.
 * <p>
 * Its vehicle action methods all follow the same steps: the authentication check, the
 * BLE manager and virtual key lookups, and forwarding the result to an optional callback. A change
 * to one of these steps has to be repeated in all six methods.
 */
public class CalleBexService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SdkCallback, SdkStateListener {
    /**
     * Log tag, and also the name of the private SharedPreferences file that stores the environment
     * under URL_KEY. Renaming it leaves the stored environment behind in the old file, so every
     * lookup of URL_KEY would fall back to Url.PRODUCTION.
     */
    private static final String TAG = "CalleBexService";

    // Counters advanced on every call; their parity selects the branches below.
    static int opCounter;
    static int flowIndex;
    /**
     * Preference key holding the name of a Url constant. onCreate, initializeApi, resetSdkValues
     * and configureEnvironment read it with Url.PRODUCTION as the fallback, and only
     * configureEnvironment writes it. Each read goes through Url.valueOf, which throws
     * IllegalArgumentException for a name that matches no constant, so only constant names may be
     * stored here.
     */
    private static final String URL_KEY = "PRODUCTION";
    /**
     * Application context saved in onCreate and handed out by the static getContext. It stays null
     * until the service has been created once.
     */
    protected static Context mContext;

	/**
	 * Key that the BLE actions, the NFC receiver and saveSynthesis act for. It is written only
	 * inside setUsedKey, which also passes it to the NFC receiver. switchToKey, getUsedKey,
	 * saveSynthesis and getBleManager fill it, and killBluetooth clears it. getLastVehicleData()
	 * reads it as it stands and returns null while it is unset.
	 */
	Key mUsedKey;
    /**
     * Receives the system broadcasts about Bluetooth adapter state changes. It is created and
     * registered once in initBroadcastReceivers and unregistered in destroyBroadcastReceivers.
     */
    private BleStateReceiver bleStateReceiver;
    //----------------------------------- NFC ---------------------------------
    private NfcEventReceiver nfcReceiver;
    /**
     * Built with the location API and connected in initGoogleApiClient, then disconnected in
     * onDestroy. Each new BleManager is given this client. This service is its connection
     * listener, but those callbacks are empty.
     */
    private GoogleApiClient googleApiClient;
    /**
     * The executor has a single thread, so its tasks run one after another in the order they were
     * queued. Start-up log reset, key switches, log writes, history reads and endKey requests
     * therefore never run at the same time as each other on it.
     */
    Executor databaseExecutor = Executors.newSingleThreadExecutor();
    /**
     * Callbacks posted here run on the main looper, whichever thread produced the result, which is
     * how API and database results reach callers' listeners on the UI thread.
     */
    Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * Backend client for the environment stored in preferences. initializeApi, resetSdkValues and
     * configureEnvironment each replace it with a new instance, so code should read the field each
     * time instead of keeping a reference to an earlier client.
     */
    VehicleKeyApi mApi;
    /**
     * True once the CSM has confirmed its clock through configureCsmTime. It is cleared on
     * disconnect, on a DISCONNECTED Bluetooth state and in resetSdkValues. While it is true,
     * configureCsmTime passes clock errors straight to the caller instead of setting the time
     * again.
     */
    private boolean isTimeSet = false;

    /**
     * A deferred retry. configureCsmTime runs it once the CSM has configured its clock, and the
     * actions that use it pass a Task that calls the same action again with the same arguments.
     */
    public static abstract class Task {

        public abstract void execute();
    }

    /**
     * Marks where a logged step came from. CSM is used for events pushed by the box, EXTERNAL for
     * results of calls the app made, and INTERNAL for steps the service starts itself, such as
     * clock setup.
     */
    enum LogSource {
        CSM,
        EXTERNAL,
        INTERNAL
    }

    /**
     * Joda time and ActiveAndroid are initialized before anything touches the database, because
     * resetLogState queues a LogAction select straight after. The API client, the receivers and
     * the Google client follow, and the Application hears of the service last.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onCreate() {
        super.onCreate();

        JodaTimeAndroid.init(this);


        ActiveAndroid.initialize(this, false);


        resetLogState();

        mContext = getApplicationContext();

        // The environment is read here only for the start-up banner. initializeApi reads the same
        // preference again on its own to build mApi.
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

        initBroadcastReceivers();

        // Built during onCreate, before any BLE call can need it, because getBleManager hands this
        // client to each new BleManager. A manager made while the field is still null would get
        // null.
        initGoogleApiClient();
        int i = opCounter + 38;
        int i1 = ~i + ((i & ~0) << 1);
        flowIndex = i1 % 128;
        int i2 = i1 % 2;
        // Nothing binds to this service: an Application that waits for it gets it here.
        if (getApplication() instanceof ServiceStateCallback) {
            ((ServiceStateCallback) getApplication()).onServiceReady(this);
        }
    }

    /**
     * The client is built only while the field is null, so a second call reconnects the existing
     * client instead of making another. connect returns at once, and its outcome reaches the empty
     * onConnected and onConnectionFailed below.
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
     * Each receiver is created only while its field is null, so a repeated call registers nothing
     * twice. The Bluetooth receiver is registered on the context for the system adapter broadcast.
     * The NFC receiver is registered only with LocalBroadcastManager for the action
     * com.callebex.sdk.NFC_EVENT, so that intent has to be sent through LocalBroadcastManager
     * inside the app to reach it.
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
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(this.bleStateReceiver, filter);
            int i2 = flowIndex;
            int i3 = ((i2 | 0x1c) << 1) - (i2 ^ 0x1c);
            int i4 = ~i3 + ((i3 & ~0) << 1);
            opCounter = i4 % 128;
            int i5 = i4 % 2;
        }
        if (this.nfcReceiver == null) {
            // The NFC receiver gets its own card session and this service. setUsedKey later pushes
            // the used key into it.
            NfcCardSession cardSession = new NfcCardSession(this);
            NfcEventReceiver nfcEventReceiver = new NfcEventReceiver(cardSession, this);
            this.nfcReceiver = nfcEventReceiver;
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
     * Each receiver is removed from where it was registered: the Bluetooth one from the context
     * and the NFC one from LocalBroadcastManager. An exception from either removal is swallowed,
     * so onDestroy can still go on to disconnect the Google client.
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
     * Gives clients no binder. The Application gets the service instance from onServiceReady in
     * onCreate instead.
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
     * Tears down in this order: the broadcast receivers first, then the Google client connection.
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
     * Wipes local data and session state. It deletes synthesis, last-synthesis, virtual key,
     * vehicle and key rows, marks the security manager invalid, clears the clock flag, tears down
     * Bluetooth together with the used key, creates a new access device token and rebuilds mApi. A
     * failed delete is only logged, so the later steps still run. It is called by
     * configureEnvironment on a server change, by dispatchApiFailure on the two auth error codes,
     * and by getAccessDeviceToken(true).
     */
    private void resetSdkValues() {
        OtaLogger.log(Log.WARN, TAG, "resetSdkValues() erase all data");

        try {
            // Rows that point at others are deleted first. The queries in this class select
            // synthesis rows by a Vehicle column and virtual keys by a Key column, so vehicles and
            // keys go last.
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

        getSecurityManager().setValid(false);

        this.isTimeSet = false;

        // Drops the manager built for the old key and clears mUsedKey, so the next BLE call starts
        // from KeyDao's current key rather than the key whose rows were just deleted. It reads
        // only in-memory fields.
        killBluetooth();

        // Reading the token generates a new one; its value is kept out of the log
        getSecurityManager().getAccessDeviceToken();
        OtaLogger.log(Log.DEBUG, TAG, "New AccessDeviceToken generated");

        SharedPreferences preferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        Url server = Url.valueOf(preferences.getString(URL_KEY, Url.PRODUCTION.toString()));
        this.mApi = new VehicleKeyApi(this, server);
        int i = flowIndex + 26 - 1;
        opCounter = i % 128;
        int i1 = i % 2;
    }

    /**
     * Runs the same preference lookup as resetSdkValues. An unknown stored name makes Url.valueOf
     * throw, which stops onCreate.
     */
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
     * A null server is only logged. When the stored environment already equals server, nothing
     * changes apart from a log entry. Otherwise all local data is wiped by resetSdkValues before
     * the new name is saved and mApi is rebuilt, so keys fetched from one server are dropped
     * before another server is used. Example: PRODUCTION is stored and the call passes PRODUCTION,
     * so the method logs and returns. A call with a different constant wipes the data, saves the
     * name and makes a new client.
     */
    public void configureEnvironment(Url server) {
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
                    preferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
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
            // resetSdkValues builds a client for the old stored value, because the new name is
            // saved only after it. The assignment after the save then replaces that client with
            // one for server.
            resetSdkValues();
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString(URL_KEY, server.toString());
            // apply writes the file in the background but updates the in-memory preferences at
            // once, so the next read in this process already sees the new name.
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
     * Makes otaKey the used key. The SDK must be authenticated, and a null key or a null otaId
     * ends in NullPointerException. When the id matches the key already in use, only its stored
     * data is refreshed. Otherwise the rest runs on the database thread, so it is ordered after
     * earlier database tasks, and callers must not expect mUsedKey to have changed when this
     * method returns.
     */
    public void switchToKey(final OtaKey otaKey, final SwitchToKeyCallback callback) {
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
                        // receives the current key. Bluetooth is left untouched; the key's fresh
                        // data (an enabled key's tokens) is stored first.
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
                            this.databaseExecutor.execute(new Runnable() {
                                @Override
                                public final void run() {
                                    otaKey.setLastUsedAt(new Date());
                                    Key.updateKey(mUsedKey, otaKey);
                                    if (callback != null) {
                                        final OtaKey usedKey = DataConverter.toOtaKey(mUsedKey);
                                        mainThread.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                callback.onKeySwitched(usedKey);
                                            }
                                        });
                                    }
                                }
                            });
                            if (callback != null) {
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
                    this.databaseExecutor.execute(new Runnable() {
                        @Override
                        public final void run() {
                            // The current manager is bound to the previous key's virtual key, so
                            // it is closed here. The next getBleManager call builds a new manager
                            // for the key set below.
                            CalleBexService.this.killBluetooth();


                            // The key is looked up by otaId. An existing row is updated rather
                            // than duplicated, and its lastUsedAt is set to now. A new row is
                            // inserted with status ACTIVE.
                            Key key = Key.getKey(otaKey.getOtaId().longValue());
                            otaKey.setLastUsedAt(new Date());
                            if (key != null) {
                                Key.updateKey(key, otaKey);
                                OtaLogger.log(Log.WARN, CalleBexService.TAG, "Key already existed in the database (UPDATED) - " + otaKey.getFirstname() + " " + otaKey.getLastname());
                                setUsedKey(key);
                            } else {
                                otaKey.setStatus("ACTIVE");

                                Key.insertKey(otaKey);
                                OtaLogger.log(Log.WARN, CalleBexService.TAG, "Key has been inserted into the database - " + otaKey.getFirstname() + " " + otaKey.getLastname());
                                // The key is read back after the insert, so mUsedKey holds the
                                // stored row. If that lookup finds nothing, the used key becomes
                                // null.
                                setUsedKey(Key.getKey(otaKey.getOtaId().longValue()));
                            }

                            // Read here, after mUsedKey is assigned, so the callback gets the key
                            // just switched to even when a later switch has run by then.
                            if (callback != null) {
                                final OtaKey usedKey = DataConverter.toOtaKey(mUsedKey);
                                mainThread.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        callback.onKeySwitched(usedKey);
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
     * Validation comes first: a null request throws IllegalArgumentException ending in "cannot be
     * null", and an invalid one throws with "has missing mandatory fields". When a session already
     * exists, the callback is told at once on the calling thread and the backend is not contacted.
     * In that case the device token inside the request is not stored either, since only
     * openInternalSession saves it.
     */
    public void openSession(final OtaSessionRequest otaSessionRequest, final AuthenticateCallback callback) {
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

    /**
     * The request carries the device's current language. A success reaches the callback on the
     * thread the API client calls back on, because it is not posted to mainThread here. Errors go
     * through dispatchApiFailure, which posts to the main thread and may wipe local data first.
     */
    private void openInternalSession(OtaSessionRequest otaSessionRequest, final AuthenticateCallback callback) {
        OtaSessionPayload otaSessionPayLoad = new OtaSessionPayload(otaSessionRequest);
        otaSessionPayLoad.setLocale(Locale.getDefault().getLanguage());

        // Stored before the request goes out, so the token is kept even when authentication then
        // fails.
        getSecurityManager().setDeviceToken(otaSessionRequest.getDeviceToken());

        this.mApi.authenticate(otaSessionPayLoad, new ApiResponseCallback() {
            @Override
            public final void onSuccess(Object obj) {
                if (callback != null) {
                    callback.onAuthenticated();
                }
            }

            @Override
            public final void onError(HttpStatus httpStatus, ApiCode errorCode) {
                dispatchApiFailure(callback, httpStatus, errorCode);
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
     * Closing a session is a full wipe: getAccessDeviceToken(true) runs resetSdkValues, which
     * deletes local keys and data and renews the access device token.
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
    /**
     * NFC listeners by request code. Registering with a code already in use replaces the earlier
     * listener, and onNfcAction calls every listener stored here.
     */
    private HashMap<Integer, NfcEventCallback> mNfcEventCallback = new HashMap<>();


    /**
     * Reads the last NFC synthesis and events from NfcDataStore and reports the first event
     * together with the vehicle data. Both must be present. A missing synthesis, or a null or
     * empty event list, gives NO_OPERATION, and a device without NFC gives FEATURE_NOT_AVAILABLE,
     * both through onNfcError. Unlike the backend calls, this callback runs on the calling thread.
     */
    protected void getLastNfcData(final LastNfcDataCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        VehicleSynthesis synthesisData = null;
        try {
            if (!isDeviceSupportNfc()) {
                throw new NfcException("Device does not support NFC", NfcError.FEATURE_NOT_AVAILABLE);
            }

            Synthesis synthesis = getLastNfcVehicleData();
            if (synthesis != null) {
                // Only the raw synthesis string is copied into a new, unsaved VehicleSynthesis,
                // and that object is what the converter receives.
                synthesisData = new VehicleSynthesis();
                synthesisData.setRawSynthesis(synthesis.getRawSynthesis());
            }
            List<EventValue> events = getLastNfcEvents();
            if (synthesisData == null || events == null || events.isEmpty()) {
                throw new NfcException("No NFC operation occurred", NfcError.NO_OPERATION);
            } else if (callback != null) {
                // Only the first event in the stored list is reported; any further events are
                // ignored.
                callback.onNfcLastData(EventByteUtil.toEvent(events.get(0).getEventByte()), DataConverter.toVehicleData(synthesisData));
            }
        } catch (NfcException nfcException) {
            if (callback != null) {
                callback.onNfcError(nfcException.getError());
            }
        }
    }

    /**
     * Returns false on a device without NFC or for a null callback. A code already in use is
     * overwritten after a warning, and then true is returned. No authentication is needed.
     */
    protected boolean registerNfcEvent(int requestCode, NfcEventCallback callback) {
        try {
            if (!isDeviceSupportNfc()) {
                throw new NfcException("Device does not support NFC", NfcError.FEATURE_NOT_AVAILABLE);
            } else if (callback == null) {
                OtaLogger.log(Log.ERROR, TAG, "NfcEventCallback can not be null");
                return false;
            } else {
                if (mNfcEventCallback.get(requestCode) != null) {
                    OtaLogger.log(Log.WARN, TAG, "register NFC Event on an existing one");
                }
                OtaLogger.log(Log.DEBUG, TAG, "register NFC listener with id " + requestCode);
                mNfcEventCallback.put(requestCode, callback);
                return true;
            }
        } catch (NfcException nfcException) {
            OtaLogger.log(Log.ERROR, TAG, "Cannot register NFC listener because: " + nfcException.getMessage());
            return false;
        }
    }

    /**
     * Returns false with an error log when no listener is stored under the code. Otherwise the
     * listener is removed, and true is returned because remove hands back the non-null listener
     * just found.
     */
    protected boolean unregisterNfcEvent(int requestCode) {
        boolean notRegistered = ((mNfcEventCallback.get(requestCode) == null) ? '8' : (char) 0) == '8';
        if (notRegistered) {
            OtaLogger.log(Log.ERROR, TAG, "No NFC listener registered with the id " + requestCode);
            return false;
        }

        OtaLogger.log(Log.DEBUG, TAG, "Unregister NFC listener with id " + requestCode);
        return (mNfcEventCallback.remove(requestCode) == null ? 6 : '8') == '8';
    }

    /**
     * Acts only while OtaLogger is in debug mode. Otherwise it logs an error and returns with the
     * security manager unchanged.
     */
    protected void debugSetAccessDevice(String deviceKey, String deviceName) {
        if (!OtaLogger.isInDebugMode()) {
            OtaLogger.log(Log.ERROR, TAG, "Not available in release mode, use CalleBexApplication#setDebugMode(boolean) to change this for debugging purposes");
            return;
        }
        OtaLogger.log(Log.WARN, TAG, "Only available for debugging purposes, do not forget to remove when releasing");
        getSecurityManager().setDebugAccess(deviceKey, deviceName);
    }

    /**
     * Authentication is checked on the calling thread, so CoreException reaches the caller. The
     * select and the conversion run on the database thread, and the DataLoader is called there,
     * not on the main thread.
     */
    protected void getLocalKeys(final DataLoader<List<OtaKey>> callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        // Reads the stored keys off the calling thread
        databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<Key> localKeys = new Select().from(Key.class).execute();
                callback.onDataLoaded(DataConverter.toCalleBex(localKeys));
            }
        });
    }

    /**
     * Runs the same select and conversion directly on the calling thread, so the caller waits for
     * the database read.
     */
    protected List<OtaKey> getLocalKeys() {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        List<Key> localKeys = new Select().from(Key.class).execute();
        return DataConverter.toCalleBex(localKeys);
    }

    public boolean isAuthenticated() {
        return getSecurityManager().isAuthenticated();
    }

    /**
     * Both NFC readers build a new NfcDataStore from the application context on each call, so the
     * service caches nothing from NFC.
     */
    private List<EventValue> getLastNfcEvents() {
        return new NfcDataStore(getApplicationContext()).getLastEvents();
    }

    private Synthesis getLastNfcVehicleData() {
        return new NfcDataStore(getApplicationContext()).getLastSynthesis();
    }

    /**
     * When no key is in use, KeyDao's current key is loaded through setUsedKey, so the NFC
     * receiver receives it too. If there is no current key either, mUsedKey stays null and that
     * null is passed to the converter.
     */
    public OtaKey getUsedKey() {
        if (mUsedKey == null) {
            setUsedKey(KeyDao.getCurrentKey());
        }
        return DataConverter.toOtaKey(mUsedKey);
    }

    /**
     * The only place mUsedKey is written, which keeps the NFC receiver on the same key as the
     * service. The receiver is skipped while it has not been created.
     */
    final void setUsedKey(Key usedKey) {
        mUsedKey = usedKey;
        if (nfcReceiver != null) {
            nfcReceiver.setKey(usedKey);
        }
    }

    /**
     * Authentication is checked first, then a null request and an invalid one each throw
     * IllegalArgumentException. A success reaches the callback on the API client's callback thread
     * without a post to mainThread, while errors are posted by dispatchApiFailure. The created key
     * is not written to the local database here.
     */
    protected void createKey(final OtaKeyRequest otaKeyRequest, final CreateKeyCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        } else if (otaKeyRequest == null) {
            throw new IllegalArgumentException("OtaKeyRequest object cannot be null");
        } else if (otaKeyRequest.isValid()) {
            mApi.createKey(new OtaKeyPayload(otaKeyRequest), new ApiResponseCallback<ApiOtaKey>() {
                @Override
                public void onSuccess(ApiOtaKey key) {
                    callback.onKeyCreated(DataConverter.toOtaKey(key));
                }

                @Override
                public void onError(HttpStatus httpStatus, ApiCode apiCode) {
                    dispatchApiFailure(callback, httpStatus, apiCode);
                }
            });
        } else {
            throw new IllegalArgumentException("OtaKeyRequest has missing mandatory fields");
        }
    }
    /**
     * Created on first use by getSecurityManager; every access in this class goes through that
     * getter.
     */
    private SecurityManager mOtaSecurityManager;

    /**
     * @return the access device token held by the security manager
     */
    public String getAccessDeviceToken() {
        flowIndex = (opCounter + 57) % 128;
        String token = getAccessDeviceToken(false);
        opCounter = (flowIndex + 1) % 128;
        return token;
    }

    /**
     * @param resetValues whether the SDK values are reset before reading the token
     * @return the access device token held by the security manager
     */
    protected String getAccessDeviceToken(boolean resetValues) {
        flowIndex = (opCounter + 51) % 128;
        if (resetValues) {
            flowIndex = (opCounter + 57) % 128;
            // With resetValues true the wipe runs first, so the token read below is the one
            // resetSdkValues has just generated.
            resetSdkValues();
            opCounter = (flowIndex + 33) % 128;
        }
        String token = getSecurityManager().getAccessDeviceToken();
        flowIndex = (opCounter + 33) % 128;
        return token;
    }

    /**
     * The SDK must be authenticated in order to run this command, otherwise an exception will be thrown.
     *
     * @param otaKey : key to retrieve vehicle data history
     * @return a list of vehicle data
     */
    protected List<OtaVehicleData> getVehicleDataHistory(final OtaKey otaKey) {
        // Returns the stored syntheses for the key's vehicle. Only a null otaKey throws; a null
        // otaId, an unknown key, a key without a vehicle or no stored rows each produce an empty
        // list that is still passed to the converter.
        int step = opCounter + 7;
        flowIndex = step % 128;
        boolean authenticated = getSecurityManager().isAuthenticated();
        if (step % 2 == 0) {
            ((CalleBexService) null).superHashCode();
        }
        if (!authenticated) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (otaKey == null) {
            throw new IllegalArgumentException("OtaKey input object parameter is not supposed to be null");
        }
        List list;
        if (otaKey.getOtaId() == null) {
            OtaLogger.log(Log.ERROR, "VehicleSynthesisService", "otaId is null in given object, abort command");
            list = new ArrayList<>();
            opCounter = (flowIndex + 3) % 128;
        } else {
            // The key is looked up by otaId only. The key's extId is not used here, unlike
            // getRemainingTokenAmount, which passes both ids.
            Key key = KeyRepository.findKey(otaKey.getOtaId(), null);
            if (key == null) {
                OtaLogger.log(Log.ERROR, "VehicleSynthesisService", "No key found with given parameter, abort command");
                list = new ArrayList<>();
                opCounter = (flowIndex + 125) % 128;
            } else if (key.getVehicle() == null) {
                OtaLogger.log(Log.ERROR, "VehicleSynthesisService", "Vehicle is null in Key object");
                list = new ArrayList<>();
                flowIndex = (opCounter + 75) % 128;
            } else {
                long vehicleId = key.getVehicle().getId().longValue();
                // Ordered by _id descending, so the row with the highest id, the one saved last,
                // comes first in the result.
                list = new Select().from(VehicleSynthesis.class).where("Vehicle = ?", Long.valueOf(vehicleId))
                        .orderBy("_id DESC").execute();
                boolean found = false;
                if (list != null) {
                    step = opCounter + 55;
                    flowIndex = step % 128;
                    int size = list.size();
                    if (step % 2 == 0) {
                        ((CalleBexService) null).superHashCode();
                    }
                    if (size != 0) {
                        flowIndex = (opCounter + 43) % 128;
                        found = true;
                    }
                }
                if (!found) {
                    OtaLogger.log(Log.WARN, "VehicleSynthesisService", "No vehicle data history found");
                    list = new ArrayList<>();
                    opCounter = (flowIndex + 43) % 128;
                }
            }
        }
        List<OtaVehicleData> result = DataConverter.convertToVehicleDataList(list);
        step = flowIndex + 13;
        opCounter = step % 128;
        if (step % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return result;
    }

    /**
     * @param otaKey : key to retrieve remaining token amount
     * @return the number of virtual keys stored for the key, 0 if they could not be read,
     * -1 if the key is null or unknown
     */
    public int getRemainingTokenAmount(OtaKey otaKey) {
        int step = opCounter + 61;
        flowIndex = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        if (otaKey == null) {
            opCounter = (flowIndex + 15) % 128;
            return -1;
        }
        // The key is looked up by otaId or extId through KeyRepository, and the result is the
        // number of virtual key rows pointing at its id. Example: a key with three stored virtual
        // keys returns 3. Unlike most getters here, no authentication check is made.
        Model model = KeyRepository.findKey(otaKey.getOtaId(), otaKey.getExtId());
        if (model != null) {
            long keyId = model.getId().longValue();
            List virtualKeyList = new Select().from(VirtualKey.class).where("Key = ?", Long.valueOf(keyId)).execute();
            if (virtualKeyList != null) {
                int size = virtualKeyList.size();
                opCounter = (flowIndex + 13) % 128;
                return size;
            }
            opCounter = (flowIndex + 69) % 128;
            return 0;
        }
        step = flowIndex + 67;
        opCounter = step % 128;
        if (step % 2 != 0) {
            int trap = 68 / 0;
        }
        opCounter = (flowIndex + 57) % 128;
        return -1;
    }

    /**
     * The SDK must be authenticated in order to run this command, otherwise an exception will be thrown.
     *
     * @param otaKey : key to retrieve the last vehicle data
     * @return the last vehicle data
     */
    protected OtaLastVehicleData getLastVehicleData(OtaKey otaKey) {
        // Unlike the history getter, a null otaId throws here. An unknown key, or a vehicle
        // without a last synthesis, is only logged, and null is then passed to the converter.
        int step = opCounter + 117;
        flowIndex = step % 128;
        LastVehicleSynthesis lastVehicleSynthesis = null;
        boolean authenticated = getSecurityManager().isAuthenticated();
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        if (!authenticated) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (otaKey == null) {
            throw new IllegalArgumentException("OtaKey input object parameter is not supposed to be null");
        }
        if (otaKey.getOtaId() == null) {
            throw new IllegalArgumentException("otaId is null in given object, abort command");
        }
        // As in the history getter, the key is found by otaId alone.
        Key key = KeyRepository.findKey(otaKey.getOtaId(), null);
        if (key != null) {
            boolean found = false;
            if (key.getVehicle() != null) {
                flowIndex = (opCounter + 97) % 128;
                if (key.getVehicle().getLastVehicleSynthesis() != null) {
                    lastVehicleSynthesis = key.getVehicle().getLastVehicleSynthesis();
                    opCounter = (flowIndex + 125) % 128;
                    found = true;
                }
            }
            if (!found) {
                OtaLogger.log(Log.WARN, "LastVehicleSynthesisService", "Last vehicle data not available");
                flowIndex = (opCounter + 25) % 128;
            }
        } else {
            flowIndex = (opCounter + 109) % 128;
            OtaLogger.log(Log.ERROR, "LastVehicleSynthesisService", "No key found with given parameter, abort command");
            opCounter = (flowIndex + 21) % 128;
        }
        OtaLastVehicleData convertLastVehicleData = DataConverter.convertLastVehicleData(lastVehicleSynthesis);
        opCounter = (flowIndex + 9) % 128;
        return convertLastVehicleData;
    }

    /**
     * The SDK must be authenticated in order to run this command, otherwise an exception will be thrown.
     *
     * @param otaKey     : key to retrieve vehicle data history
     * @param dataLoader : receives the loaded vehicle data history
     */
    protected void getVehicleDataHistory(final OtaKey otaKey, final DataLoader<List<OtaVehicleData>> dataLoader) {
        int step = opCounter + 101;
        flowIndex = step % 128;
        boolean authenticated = getSecurityManager().isAuthenticated();
        if (step % 2 == 0) {
            ((CalleBexService) null).superHashCode();
        }
        if (!authenticated) {
            throw new CoreException("The SDK is not authenticated.");
        }
        // The history is read from the database off the calling thread
        databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The synchronous getter runs again on the executor thread and rechecks
                // authentication there. dataLoader is called on that thread; when the getter
                // throws (a null key, or a session closed meanwhile) it gets an empty list.
                List<OtaVehicleData> history;
                try {
                    history = getVehicleDataHistory(otaKey);
                } catch (RuntimeException e) {
                    OtaLogger.log(Log.ERROR, "VehicleSynthesisService", e.getMessage());
                    history = new ArrayList<>();
                }
                dataLoader.onDataLoaded(history);
            }
        });
        step = opCounter + 109;
        flowIndex = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Creates the manager on the first call and returns that same instance afterwards.
     */
    private SecurityManager getSecurityManager() {
        int step = opCounter + 71;
        flowIndex = step % 128;
        SecurityManager current = this.mOtaSecurityManager;
        if (step % 2 == 0) {
            ((CalleBexService) null).superHashCode();
        }
        if (current == null) {
            this.mOtaSecurityManager = new SecurityManager();
            opCounter = (flowIndex + 97) % 128;
        }
        SecurityManager securityManager = this.mOtaSecurityManager;
        opCounter = (flowIndex + 109) % 128;
        return securityManager;
    }

    /**
     * Check if the Device support Ble
     *
     * @return true if device support Ble
     */
    public boolean isDeviceSupportBle() {
        // BLE needs API level 18 or later and the FEATURE_BLUETOOTH_LE system feature, and the
        // result is false when either is missing. getBleManager calls this first and throws
        // RuntimeException on false, so BLE actions fail that way on such devices.
        // registerBleEvents checks only the feature.
        int step = flowIndex + 79;
        opCounter = step % 128;
        boolean tooOld = step % 2 != 0 ? Build.VERSION.SDK_INT < 108 : Build.VERSION.SDK_INT < 18;
        if (tooOld || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            opCounter = (flowIndex + 91) % 128;
            return false;
        }
        step = flowIndex + 33;
        opCounter = step % 128;
        return step % 2 == 0;
    }

    /**
     * The result depends on the NFC system service having a default adapter, and a device without
     * one gets false. An adapter that exists but has NFC switched off still counts as support.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean isDeviceSupportNfc() {
        int step = flowIndex + 71;
        opCounter = step % 128;
        NfcAdapter adapter = ((NfcManager) getSystemService(Context.NFC_SERVICE)).getDefaultAdapter();
        if (step % 2 != 0) {
            int trap = 65 / 0;
        }
        if (adapter == null) {
            step = flowIndex + 1;
            opCounter = step % 128;
            if (step % 2 != 0) {
                int trap = 7 / 0;
            }
            return false;
        }
        step = flowIndex + 5;
        opCounter = step % 128;
        if (step % 2 != 0) {
            int trap = 48 / 0;
        }
        return true;
    }
    /**
     * Control-flow counters shared by the methods of this class.
     */
    static int uID;
    static int counter = 1;
    /**
     * Taken by endKey and getBleManager.
     */
    private final Object locker = new Object();

    //----------------------------------- BLE ---------------------------------
    private BleManager mBleManager;

    /**
     * Shared error path for backend calls. ACCESS_DENIED and ERROR_INVALID_AUTH_API_KEY wipe all
     * local data through resetSdkValues, on the calling thread, before the caller hears of the
     * error; any other code only reaches the callback. A non-null callback is posted to the main
     * thread, and null is allowed. Example: getKeys failing with ACCESS_DENIED deletes stored keys
     * and vehicles, and only then is onApiError posted.
     */
    final void dispatchApiFailure(final ApiErrorCallback callback, final HttpStatus httpStatus, final ApiCode errorCode) {
        int i = counter;
        int i1 = i | 0x41;
        int i2 = i1 << 1;
        int i3 = -(~(i & 0x41) & i1);
        int i4 = ((i2 | i3) << 1) - (i3 ^ i2);
        uID = i4 % 128;
        int i5 = i4 % 2;
        ApiCode code1 = ApiCode.ACCESS_DENIED;
        int i6 = 0;
        l1: {
            if ((errorCode != code1 ? 0 : 1) != 1) {
                int i7 = uID;
                int i8 = (i7 & 0x40) + (i7 | 0x40) - 1;
                counter = i8 % 128;
                int i9 = i8 % 2;
                if ((errorCode == ApiCode.ERROR_INVALID_AUTH_API_KEY ? 1 : 0) == 0) {
                    break l1;
                }
            }
            resetSdkValues();
            int i7 = uID + 4 - 0 - 1;
            counter = i7 % 128;
            int i8 = i7 % 2;
        }
        if (callback != null) {
            this.mainThread.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onApiError(httpStatus, errorCode);
                }
            });
            int i7 = counter + 85;
            uID = i7 % 128;
            if (i7 % 2 != 0) {}
        }
        int i7 = uID;
        int i8 = i7 & 0x19;
        int i9 = (i7 ^ 0x19 | i8) << 1;
        int i10 = -((i7 | 0x19) & ~i8);
        int i11 = (i9 & i10) + (i10 | i9);
        counter = i11 % 128;
        if ((i11 % 2 == 0 ? 1 : i6) != 0) {
            int length = ((Object[]) null).length;
        }
    }


    /**
     * Authentication is checked before the request, so CoreException comes before any
     * IllegalArgumentException. The backend's answer is converted and posted to the main thread
     * inside an OtaGeneratedTokenResponse. Nothing is written to the local database here.
     */
    protected void generateVirtualKeys(final OtaKeyRequest otaKeyRequest, final GenerateTokensCallback generateTokensCallback) {
        int i = counter;
        int i1 = i & 0x6d;
        int i2 = (i ^ 0x6d | i1) << 1;
        int i3 = -((i | 0x6d) & ~i1);
        int i4 = (i2 ^ i3) + ((i3 & i2) << 1);
        uID = i4 % 128;
        l1: {
            if ((i4 % 2 != 0 ? 66 : 92) != 66) {
                if (!getSecurityManager().isAuthenticated()) {
                    break l1;
                }
            } else {
                boolean z = getSecurityManager().isAuthenticated();
                int length = ((Object[]) null).length;
                if (!z) {
                    break l1;
                }
            }
            l2: {
                if ((otaKeyRequest != null ? 32 : 59) != 59) {
                    int i5 = counter;
                    int i6 = i5 & 0x4b;
                    int i7 = (i5 | 0x4b) & ~i6;
                    int i8 = -(-(i6 << 1));
                    int i9 = (i7 ^ i8) + ((i7 & i8) << 1);
                    uID = i9 % 128;
                    if ((i9 % 2 != 0 ? 11 : 5) != 5) {
                        boolean valid = otaKeyRequest.isValid();
                        ((CalleBexService) null).superHashCode();
                        if (!valid) {
                            break l2;
                        }
                    } else if (!otaKeyRequest.isValid()) {
                        break l2;
                    }
                    this.mApi.generateToken(new OtaKeyPayload(otaKeyRequest), new ApiResponseCallback<ApiOtaKey>() {
                        @Override
                        public void onSuccess(final ApiOtaKey key) {
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    generateTokensCallback.onSuccess(new OtaGeneratedTokenResponse(DataConverter.toOtaKey(key)));
                                }
                            });
                        }

                        @Override
                        public void onError(HttpStatus httpStatus, ApiCode apiCode) {
                            dispatchApiFailure(generateTokensCallback, httpStatus, apiCode);
                        }
                    });
                    int i10 = counter;
                    int i11 = i10 & 7;
                    int i12 = -(-(i10 | 7));
                    int i13 = (i11 ^ i12) + ((i12 & i11) << 1);
                    uID = i13 % 128;
                    if ((i13 % 2 != 0 ? 74 : 37) != 37) {
                        int i14 = 64 / 0;
                        return;
                    }
                    return;
                }
            }
            String s;
            if (otaKeyRequest == null) {
                int i5 = uID;
                int i6 = i5 & 0x27;
                int i7 = -(-(i5 ^ 0x27 | i6));
                int i8 = (i6 ^ i7) + ((i7 & i6) << 1);
                counter = i8 % 128;
                int i9 = i8 % 2;
                s = "OtaKeyRequest object cannot be null";
            } else {
                int i5 = uID;
                int i6 = (i5 & 0x21) + (i5 | 0x21);
                counter = i6 % 128;
                if (i6 % 2 == 0) {}
                s = "OtaKeyRequest has missing mandatory fields";
            }
            throw new IllegalArgumentException(s);
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Same checks in the same order as generateVirtualKeys. The enabled key is converted and
     * posted to the main thread, and it is not stored locally here.
     */
    public void enableKey(final OtaKeyRequest otaKeyRequest, final EnableKeyCallback enableKeyCallback) {
        int i = uID;
        int i1 = i & 0x5d;
        int i2 = -(-(i | 0x5d));
        int i3 = (i1 ^ i2) + ((i2 & i1) << 1);
        counter = i3 % 128;
        int i4 = i3 % 2;
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        int i5 = 50;
        if ((otaKeyRequest != null ? 27 : 50) == 27) {
            int i6 = uID;
            int i7 = ((i6 | 0x48) << 1) - (i6 ^ 0x48);
            int i8 = (i7 & ~0) + (i7 | 0xffffffff);
            counter = i8 % 128;
            int i9 = i8 % 2;
            if (otaKeyRequest.isValid()) {
                this.mApi.enableKey(new OtaKeyPayload(otaKeyRequest), new ApiResponseCallback<ApiOtaKey>() {
                    @Override
                    public void onSuccess(final ApiOtaKey key) {
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                enableKeyCallback.onEnableKey(DataConverter.toOtaKey(key));
                            }
                        });
                    }

                    @Override
                    public void onError(HttpStatus httpStatus, ApiCode apiCode) {
                        dispatchApiFailure(enableKeyCallback, httpStatus, apiCode);
                    }
                });
                int i10 = uID;
                int i11 = (i10 & 0x73) + (i10 | 0x73);
                counter = i11 % 128;
                if ((i11 % 2 == 0 ? 55 : i5) != 55) {
                    return;
                }
                ((CalleBexService) null).superHashCode();
                return;
            }
        }
        String s;
        if (otaKeyRequest == null) {
            int i6 = uID;
            int i7 = (i6 ^ 0x53) + ((i6 & 0x53) << 1);
            counter = i7 % 128;
            int i8 = i7 % 2;
            s = "OtaKeyRequest object cannot be null";
        } else {
            int i6 = uID;
            int i7 = (i6 | 0x31) << 1;
            int i8 = -(~i6 & 0x31 | i6 & ~0x31);
            int i9 = ((i7 | i8) << 1) - (i8 ^ i7);
            counter = i9 % 128;
            if (i9 % 2 == 0) {}
            s = "OtaKeyRequest has missing mandatory fields";
        }
        throw new IllegalArgumentException(s);
    }

    /**
     * Update the specified key with new data included in otaKeyRequest object
     *
     * @param otaKeyRequest an OtaKeyRequest contained the key's data to update
     */
    protected void updateKey(final OtaKeyRequest otaKeyRequest, final UpdateKeyCallback updateKeyCallback) {
        // The callback never sees the updated key: a success always posts
        // OtaBooleanStringResponse(true, null), and the returned key is dropped.
        int i = uID;
        int i1 = i | 0x1b;
        int i2 = (i1 << 1) - (~(i & 0x1b) & i1);
        counter = i2 % 128;
        l1: {
            if ((i2 % 2 == 0 ? 41 : 31) != 41) {
                if (!getSecurityManager().isAuthenticated()) {
                    break l1;
                }
            } else {
                boolean z = getSecurityManager().isAuthenticated();
                ((CalleBexService) null).superHashCode();
                if (!z) {
                    break l1;
                }
            }
            if ((otaKeyRequest != null ? 33 : 84) != 84) {
                int i3 = uID;
                int i4 = i3 & 0x7d;
                int i5 = -(-(i3 ^ 0x7d | i4));
                int i6 = ((i4 | i5) << 1) - (i5 ^ i4);
                counter = i6 % 128;
                int i7 = i6 % 2;
                if (otaKeyRequest.isValid()) {
                    this.mApi.updateKey(new OtaKeyPayload(otaKeyRequest), new ApiResponseCallback<ApiOtaKey>() {
                        @Override
                        public void onSuccess(final ApiOtaKey key) {
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateKeyCallback.onSuccess(new OtaBooleanStringResponse(true, null));
                                }
                            });
                        }

                        @Override
                        public void onError(HttpStatus httpStatus, ApiCode apiCode) {
                            dispatchApiFailure(updateKeyCallback, httpStatus, apiCode);
                        }
                    });
                    int i8 = uID + 112 - 1;
                    counter = i8 % 128;
                    int i9 = i8 % 2;
                    return;
                }
            }
            String s;
            if (otaKeyRequest == null) {
                int i3 = counter;
                int i4 = i3 & 0x79;
                int i5 = i4 - ~-(-(i3 ^ 0x79 | i4)) - 1;
                uID = i5 % 128;
                if (i5 % 2 != 0) {}
                s = "OtaKeyRequest object cannot be null";
            } else {
                int i3 = uID;
                int i4 = (i3 & 0x14) + (i3 | 0x14);
                int i5 = (i4 & ~0) + (i4 | 0xffffffff);
                counter = i5 % 128;
                int i6 = i5 % 2;
                s = "OtaKeyRequest has missing mandatory fields";
            }
            throw new IllegalArgumentException(s);
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Ends the specified key
     *
     * @param otaKeyRequest an OtaKeyRequest contained the key's data to end
     */
    public void endKey(final OtaKeyRequest otaKeyRequest, final EndKeyCallback endKeyCallback) {
        // Authentication and request validation run on the caller's thread, the validation under
        // locker. The request itself is sent from the database thread, so it waits behind any
        // pending database work, such as a key switch, before going out.
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        synchronized (this.locker) {
            if (otaKeyRequest == null || !otaKeyRequest.isValid()) {
                throw new IllegalArgumentException(otaKeyRequest == null ? "OtaKeyRequest object cannot be null"
                        : "OtaKeyRequest has missing mandatory fields");
            }
            this.databaseExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Any exception thrown by endKey surfaces on the executor thread, not to the
                    // caller of endKey.
                    mApi.endKey(new OtaKeyPayload(otaKeyRequest), new ApiResponseCallback<ApiOtaKey>() {
                        @Override
                        public void onSuccess(final ApiOtaKey key) {
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    endKeyCallback.onEndKey(DataConverter.toOtaKey(key));
                                }
                            });
                        }

                        @Override
                        public void onError(HttpStatus httpStatus, ApiCode apiCode) {
                            dispatchApiFailure(endKeyCallback, httpStatus, apiCode);
                        }
                    });
                }
            });
        }
    }

    /**
     * Get the Key specified in keyId
     *
     * @param otaKeyRequest containing the keyId
     */
    public void getKey(final OtaKeyRequest otaKeyRequest, final GetKeyCallback getKeyCallback) {
        // Fetches one key from the backend. The result is converted and posted to the main thread
        // and is not stored locally.
        int i = uID + 44;
        int i1 = ~i + ((i & ~0) << 1);
        counter = i1 % 128;
        l1: {
            if ((i1 % 2 == 0 ? 11 : 75) != 75) {
                boolean z = getSecurityManager().isAuthenticated();
                ((CalleBexService) null).superHashCode();
                if (!z) {
                    break l1;
                }
            } else if (!getSecurityManager().isAuthenticated()) {
                break l1;
            }
            if ((otaKeyRequest != null ? 47 : 60) != 60) {
                int i2 = counter;
                int i3 = i2 & 0x5b;
                int i4 = i2 ^ 0x5b | i3;
                int i5 = (i3 ^ i4) + ((i4 & i3) << 1);
                uID = i5 % 128;
                int i6 = i5 % 2;
                if (otaKeyRequest.isValid()) {
                    this.mApi.getKey(new OtaKeyPayload(otaKeyRequest), new ApiResponseCallback<ApiOtaKey>() {
                        @Override
                        public void onSuccess(final ApiOtaKey key) {
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    getKeyCallback.onGetKey(DataConverter.toOtaKey(key));
                                }
                            });
                        }

                        @Override
                        public void onError(HttpStatus httpStatus, ApiCode apiCode) {
                            dispatchApiFailure(getKeyCallback, httpStatus, apiCode);
                        }
                    });
                    int i7 = uID;
                    int i8 = (i7 ^ 0x7d) + ((i7 & 0x7d) << 1);
                    counter = i8 % 128;
                    int i9 = i8 % 2;
                    return;
                }
            }
            String s;
            if (otaKeyRequest == null) {
                int i2 = counter;
                int i3 = i2 & 0x29;
                int i4 = -(-(i2 ^ 0x29 | i3));
                int i5 = (i3 & i4) + (i4 | i3);
                uID = i5 % 128;
                int i6 = i5 % 2;
                s = "OtaKeyRequest object cannot be null";
            } else {
                int i2 = counter;
                int i3 = (i2 ^ 0x13 | i2 & 0x13) << 1;
                int i4 = -(~i2 & 0x13 | i2 & ~0x13);
                int i5 = ((i3 | i4) << 1) - (i4 ^ i3);
                uID = i5 % 128;
                if (i5 % 2 != 0) {}
                s = "OtaKeyRequest has missing mandatory fields";
            }
            throw new IllegalArgumentException(s);
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Does nothing while no key is in use, even if a manager exists. Otherwise the manager's
     * listener is detached before it is closed, the manager is dropped, the service leaves the
     * foreground, and the used key is cleared. The next BLE call then rebuilds everything from
     * KeyDao's current key.
     */
    final void killBluetooth() {
        int i = uID + 94;
        int i1 = (i & ~0) + (i | 0xffffffff);
        counter = i1 % 128;
        int i2 = i1 % 2 == 0 ? 38 : 98;
        int i3 = 0;
        l1: {
            if (i2 != 98) {
                Key mUsedKey = this.mUsedKey;
                ((CalleBexService) null).superHashCode();
                if ((mUsedKey != null ? 99 : 3) != 99) {
                    break l1;
                }
            } else if ((this.mUsedKey != null ? 38 : 73) != 38) {
                break l1;
            }
            int i4 = counter;
            int i5 = i4 ^ 0x11;
            int i6 = -(-((i4 & 0x11) << 1));
            int i7 = (i5 & i6) + (i6 | i5);
            uID = i7 % 128;
            int i8 = i7 % 2;
            if ((this.mBleManager != null ? 1 : 0) != 0) {
                int i9 = counter;
                int i10 = ((i9 | 0x71) << 1) - (i9 ^ 0x71);
                uID = i10 % 128;
                OtaLogger.log((i10 % 2 != 0 ? 19 : 21) != 19 ? 5 : 4, "CalleBexService", "killing bluetooth !");
                this.mBleManager.setBleListener(null);
                this.mBleManager.close();
                this.mBleManager = null;
                stopKeepServiceAlive();
                int i11 = counter;
                int i12 = i11 & 0x37;
                int i13 = i11 ^ 0x37 | i12;
                int i14 = (i12 ^ i13) + ((i13 & i12) << 1);
                uID = i14 % 128;
                int i15 = i14 % 2;
            }
            setUsedKey(null);
            int i9 = counter + 121;
            uID = i9 % 128;
            int i10 = i9 % 2;
        }
        int i4 = counter;
        int i5 = i4 & 0x63;
        int i6 = i4 | 0x63;
        int i7 = ((i5 | i6) << 1) - (i6 ^ i5);
        uID = i7 % 128;
        if ((i7 % 2 != 0 ? 1 : i3) != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Fetches all keys from the server
     */
    protected void getKeys(final GetKeysCallback getKeysCallback) {
        // Each returned key is converted on the API client's callback thread, then the whole list
        // is posted once in an OtaOtaKeyResponseArray. An empty answer gives an empty array, and
        // the local database is not updated.
        int i = uID;
        int i1 = i & 0x79;
        int i2 = i ^ 0x79 | i1;
        int i3 = (i1 ^ i2) + ((i2 & i1) << 1);
        counter = i3 % 128;
        l1: {
            if ((i3 % 2 == 0 ? 66 : 90) != 90) {
                boolean z = getSecurityManager().isAuthenticated();
                int length = ((Object[]) null).length;
                if (!z) {
                    break l1;
                }
            } else if (!getSecurityManager().isAuthenticated()) {
                break l1;
            }
            this.mApi.getKeys(new ApiResponseCallback<List<ApiOtaKey>>() {
                @Override
                public void onSuccess(final List<ApiOtaKey> keys) {
                    final List<OtaKey> otaKeys = new ArrayList<>();
                    for (ApiOtaKey key : keys) {
                        otaKeys.add(DataConverter.toOtaKey(key));
                    }
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            getKeysCallback.onSuccess(new OtaOtaKeyResponseArray(otaKeys));
                        }
                    });
                }

                @Override
                public void onError(HttpStatus httpStatus, ApiCode apiCode) {
                    dispatchApiFailure(getKeysCallback, httpStatus, apiCode);
                }
            });
            int i4 = uID;
            int i5 = i4 & 0x45;
            int i6 = (i4 | 0x45) & ~i5;
            int i7 = -(-(i5 << 1));
            int i8 = (i6 ^ i7) + ((i6 & i7) << 1);
            counter = i8 % 128;
            int i9 = i8 % 2;
            return;
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Returns null when no key is in use, because unlike getUsedKey it does not load the current
     * key. Otherwise it takes the synthesis row with the highest _id for the used key's vehicle.
     * When the key has no vehicle or no row exists, null is passed to the converter.
     */
    protected OtaVehicleData getLastVehicleData() {
        int i = uID;
        int i1 = ((i ^ 0x73 | i & 0x73) << 1) - ~-(~i & 0x73 | i & ~0x73) - 1;
        counter = i1 % 128;
        int i2 = i1 % 2;
        int i3 = 6;
        VehicleSynthesis vehicleSynthesis = null;
        l1: {
            if ((i2 == 0 ? 83 : 6) != 6) {
                boolean z = getSecurityManager().isAuthenticated();
                int length = ((Object[]) null).length;
                if (!z) {
                    break l1;
                }
            } else if (!getSecurityManager().isAuthenticated()) {
                break l1;
            }
            Key mUsedKey = this.mUsedKey;
            int i4 = 0;
            if ((mUsedKey == null ? 1 : 0) != 0) {
                int i5 = uID + 15;
                counter = i5 % 128;
                OtaLogger.log((i5 % 2 == 0 ? 16 : 2) != 2 ? 58 : i3, "CalleBexService", "No used key for now...");
                int i6 = counter;
                int i7 = i6 & 0x69;
                int i8 = -(-(i6 | 0x69));
                int i9 = (i7 & i8) + (i8 | i7);
                uID = i9 % 128;
                int i10 = i9 % 2;
                return null;
            }
            Key usedKey = this.mUsedKey;
            if ((usedKey.getVehicle() == null ? 0 : 1) != 1) {
                int i5 = uID;
                int i6 = i5 & 0x5f;
                int i7 = -(-(i5 ^ 0x5f | i6));
                int i8 = ((i6 | i7) << 1) - (i7 ^ i6);
                counter = i8 % 128;
                OtaLogger.log((i8 % 2 != 0 ? 1 : i4) == 0 ? 92 : i3, "VehicleSynthesisService",
                        "Vehicle is null in Key object");
            } else {
                long vehicleId = usedKey.getVehicle().getId().longValue();
                vehicleSynthesis = new Select().from(VehicleSynthesis.class)
                        .where("Vehicle = ?", Long.valueOf(vehicleId)).orderBy("_id DESC").executeSingle();
                int i5 = uID;
                int i6 = (i5 & 0x11) - ~-(-(i5 | 0x11)) - 1;
                counter = i6 % 128;
                if (i6 % 2 == 0) {}
            }
            OtaVehicleData vehicleData = DataConverter.toVehicleData(vehicleSynthesis);
            int i5 = counter;
            int i6 = i5 ^ 0x35;
            int i7 = ((i5 & 0x35 | i6) << 1) - i6;
            uID = i7 % 128;
            int i8 = i7 % 2;
            return vehicleData;
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Reports onSuccess(true) only after a pass through the database thread, so it completes after
     * database tasks queued earlier. saveSynthesis calls it with null, which the guard allows. It
     * throws CoreException when not authenticated, and that also makes saveSynthesis throw.
     */
    protected synchronized void syncVehicleData(final SyncVehicleDataCallback syncVehicleDataCallback) {
        int i = counter;
        int i1 = i ^ 0x6b;
        int i2 = 1;
        int i3 = ((i & 0x6b | i1) << 1) - i1;
        uID = i3 % 128;
        l1: {
            if ((i3 % 2 != 0 ? 1 : 0) != 0) {
                boolean z = getSecurityManager().isAuthenticated();
                int length = ((Object[]) null).length;
                if (!z) {
                    break l1;
                }
            } else if (!getSecurityManager().isAuthenticated()) {
                break l1;
            }
            this.databaseExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (syncVehicleDataCallback != null)
                                syncVehicleDataCallback.onSuccess(true);
                        }
                    });
                }
            });
            int i4 = uID;
            int i5 = i4 & 0x5f;
            int i6 = ((i4 ^ 0x5f | i5) << 1) - ~-((i4 | 0x5f) & ~i5) - 1;
            counter = i6 % 128;
            if ((i6 % 2 != 0 ? 0 : i2) != 0) {
                int i7 = 34 / 0;
                return;
            }
            return;
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Fetches a page of vehicles.
     *
     * @param otaVehicleRequest an OtaVehicleRequest holding the page and its size
     */
    protected void getVehicles(final OtaVehicleRequest otaVehicleRequest, final GetVehiclesCallback getVehiclesCallback) {
        // The page and size are copied into a PageRequest. In the answer, the first list holds the
        // vehicles, which are converted one by one, and the second list is passed on unchanged
        // alongside them.
        int i = counter + 52 - 1;
        uID = i % 128;
        int i1 = i % 2;
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        l1: {
            if ((otaVehicleRequest != null ? 8 : 57) == 8) {
                int i2 = counter;
                int i3 = (i2 & ~0x43 | ~i2 & 0x43) - ~((i2 & 0x43) << 1) - 1;
                uID = i3 % 128;
                if ((i3 % 2 != 0 ? 39 : 23) != 39) {
                    if (!otaVehicleRequest.isValid()) {
                        break l1;
                    }
                } else {
                    boolean valid = otaVehicleRequest.isValid();
                    int length = ((Object[]) null).length;
                    if (!valid) {
                        break l1;
                    }
                }
                PageRequest pageRequest = new PageRequest();
                pageRequest.setPage(otaVehicleRequest.getPage());
                pageRequest.setSize(otaVehicleRequest.getSize());
                this.mApi.getVehicles(pageRequest, new ApiResponseCallback<Pair<List<ApiVehicle>, List<Long>>>() {
                    @Override
                    public void onSuccess(final Pair<List<ApiVehicle>, List<Long>> lists) {
                        final List<OtaVehicle> vehicles = new ArrayList<>();
                        for (ApiVehicle vehicle : lists.first) {
                            vehicles.add(DataConverter.toOtaVehicle(vehicle));
                        }
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                getVehiclesCallback.onSuccess(new OtaVehicleArrayResponse(vehicles, lists.second));
                            }
                        });
                    }

                    @Override
                    public void onError(HttpStatus httpStatus, ApiCode apiCode) {
                        dispatchApiFailure(getVehiclesCallback, httpStatus, apiCode);
                    }
                });
                int i4 = counter;
                int i5 = (i4 & ~0x15 | ~i4 & 0x15) + ((i4 & 0x15) << 1);
                uID = i5 % 128;
                int i6 = i5 % 2;
                return;
            }
        }
        String s;
        if (otaVehicleRequest == null) {
            int i2 = counter;
            int i3 = i2 ^ 0x7b;
            int i4 = (i2 & 0x7b | i3) << 1;
            int i5 = -i3;
            int i6 = (i4 & i5) + (i4 | i5);
            uID = i6 % 128;
            int i7 = i6 % 2;
            s = "OtaVehicleRequest object cannot be null";
        } else {
            int i2 = uID;
            int i3 = ((i2 | 0x51) << 1) - ~-(i2 ^ 0x51) - 1;
            counter = i3 % 128;
            if (i3 % 2 == 0) {}
            s = "OtaVehicleRequest has missing mandatory fields";
        }
        throw new IllegalArgumentException(s);
    }

    // Branch-selection counters shared with the rest of the class.
    static int sControlState;
    static int sControlSeed;
    /**
     * Registered listeners for BLE events, by id.
     */
    private HashMap<Integer, BleListener> mBleEventCallback = new HashMap<>();

    /**
     * Enable the listeners registering
     *
     * @param bleEventsId id of the event to register to
     * @param bleListener listener to register if the user wants to receive the events linked
     * @return True if the listener has been registered. False else.
     */
    public boolean registerBleEvents(int bleEventsId, BleListener bleListener) {
        // Unlike the BLE actions, no authentication is needed. The device check looks only at the
        // FEATURE_BLUETOOTH_LE feature, without the API level test that isDeviceSupportBle adds.
        try {
            PackageManager pm = getPackageManager();
            boolean hasBle = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            if (!hasBle) {
                throw new BleException(BleError.BLE_NOT_AVAILABLE, "Bluetooth Low energy is not available");
            } else if (bleListener == null) {
                OtaLogger.log(Log.ERROR, "CalleBexService", "BleListener can not be null");
                return false;
            } else if (mBleEventCallback.get(bleEventsId) != null) {
                OtaLogger.log(Log.WARN, "CalleBexService", "register BLE Event on an existing one");
            }
            OtaLogger.log(Log.DEBUG, "CalleBexService", "register BLE listener with id " + bleEventsId);
            mBleEventCallback.put(bleEventsId, bleListener);
        } catch (BleException bleException) {
            OtaLogger.log(Log.ERROR, "CalleBexService", "Cannot register BLE listener because: " + bleException.getMessage());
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
        // Returns false, with an error log, when no listener is stored under the id; otherwise it
        // removes the listener and returns true.
        if (mBleEventCallback.get(bleEventsId) == null) {
            OtaLogger.log(Log.ERROR, "CalleBexService", "no BLE listener registered with the id " + bleEventsId);
            return false;
        }
        OtaLogger.log(Log.DEBUG, "CalleBexService", "unregister BLE listener with id " + bleEventsId);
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
    public void disconnect(final BleDisconnectionCallback disconnectCallback) {
        // Without a manager, TOKENS_EMPTY is reported and no request is sent. getBleManager may
        // still throw IllegalStateException here when no current key exists at all, so the null
        // check only covers a key that has no enabled virtual key.
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (disconnectCallback != null) {
                disconnectCallback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        } else {
            // Cleared before the request, so after any disconnect the next connection sets the CSM
            // clock again when an action reports a clock error.
            isTimeSet = false;
            /*
             * Anonymous class notifying the caller of the disconnection result.
             * The callbacks are called by the BLE Manager.
             */
            getBleManager().disconnect(new BleDisconnectListener() {
                @Override
                public void onDisconnected() {
                    log("disconnect", null, LogSource.EXTERNAL, "onDisconnected", null, true);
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
        // The connection is carried by ConnectCallback, which reads the firmware versions after
        // linking. refreshServices becomes its notify flag, and that flag decides whether the
        // service moves to the foreground once connected.
        if (getSecurityManager().isAuthenticated()) {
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
    public void connect(final BleConnectionCallback callback) {
        // The public form always asks for the foreground notification.
        connect(true, callback);
    }

    /**
     * Scan BLE CSM.
     *
     * @param callback perform an action when a CSM is found or when a BLE error occurs.
     */
    protected void scan(BleScanCallback callback) {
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
        // Found devices are reported without any device details. When there is no manager, the
        // callback gets TOKENS_EMPTY and no exception is thrown for that case.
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
     * Without a manager there is no scan to stop, so the call returns quietly. Since getBleManager
     * can create a manager, this check may build one.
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
        // Needs a revoked time, a used key and that key's vehicle; if any is missing it returns
        // without telling the callback. The vehicle's otaId and the time's random value go to the
        // backend, and the string it returns is written to the CSM through setRtcTime.
        if (rtcTime == null) {
            return;
        }
        if (mUsedKey == null) {
            return;
        }
        if (mUsedKey.getVehicle() == null) {
            return;
        }
        // One object handles every stage. As ApiResponseCallback it takes the backend's answer, as
        // ApiResponseListener it takes the CSM's result of setting the time, and as Runnable it
        // posts a backend failure to the main thread.
        final class TimeSetCallback implements ApiResponseCallback, ApiResponseListener, Runnable {

            private CalleBexService outer;
            private RtcTimeCallback callback;

            TimeSetCallback(final CalleBexService outer, final RtcTimeCallback callback) {
                this.outer = outer;
                this.callback = callback;
            }

            @Override
            public void onSuccess(final Object content) {
                final String encryptedTime = (String) content;
                // When getBleManager returns null by the time the backend answers, the answer is
                // dropped and the callback is not called.
                if (outer.getBleManager() != null) {
                    outer.getBleManager().setRtcTime(encryptedTime, this);
                }
            }

            @Override
            public void onError(final HttpStatus status, final ApiCode apiCode) {
                OtaLogger.log(Log.ERROR, "CalleBexService", "setSecuredRtcTime() Api Error: " + apiCode + ", HTTP Status: " + status);
                if (callback != null) {
                    // Posting this object runs run() on the main thread, which reports NO_TIME_SET
                    // to the callback instead of the HTTP error.
                    outer.mainThread.post(this);
                }
            }

            @Override
            public void onTimeSet() {
                log("setSecuredRtcTime", null, LogSource.INTERNAL, "onTimeSet", null, true);
                if (callback != null) {
                    callback.onRtcConfigured();
                }
            }

            @Override
            public void onBleError(final BleError bleError) {
                log("setSecuredRtcTime", null, LogSource.INTERNAL, "onSdkBleError::" + bleError, null, false);
                if (callback != null) {
                    callback.onBleError(bleError);
                }
            }

            @Override
            public void run() {
                callback.onBleError(BleError.NO_TIME_SET);
            }
        }
        mApi.syncRtcTime(mUsedKey.getVehicle().getOtaId(), rtcTime.getRandom(), new TimeSetCallback(this, callback));
    }

    /**
     * Carries one connect call through two steps: the link result, then the firmware version read.
     * callback.onConnected fires only after the version step, whether that read worked or not, so
     * csmVersion is already set when the caller acts after a successful read.
     */
    final class ConnectCallback implements ConnectResultListener, BleLinkListener {
        private CalleBexService outer;
        private boolean notify;
        private BleConnectionCallback callback;

        ConnectCallback(final CalleBexService outer, final boolean notify, final BleConnectionCallback callback) {
            this.outer = outer;
            this.notify = notify;
            this.callback = callback;
        }

        @Override
        public void onConnected(final int rssi) {
            // Versions from an earlier connection are cleared first, so the unlock calls never
            // choose their action from a stale csmVersion when the version read fails.
            csmVersion = null;
            bleVersion = null;
            log("connect", "showNotification::" + notify, LogSource.EXTERNAL, "onConnected", "RSSI:" + rssi, true);
            if (notify) {
                startKeepServiceAlive();
            }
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
         * A failed version read still counts as connected, because the link is up. The versions
         * stay null, so the unlock calls then choose UNLOCK_DOORS.
         */
        @Override
        public void onBleError(final BleError bleError) {
            if (callback != null) {
                callback.onConnected();
            }
        }

    }

    // CSM version
    Float csmVersion;

    /**
     * Merges one synthesis from the CSM into the vehicle's last known state and returns that
     * state. It returns null and saves nothing when the synthesis or its raw data is missing, or
     * when no used or current key exists. The synthesis row is saved before the vehicle check, so
     * a key without a vehicle still stores the row but returns null.
     */
    private LastVehicleSynthesis saveSynthesis(VehicleSynthesis synthesis) {
        if (synthesis != null && synthesis.getRawSynthesis() != null) {
            // Make sure a used key is set
            if (this.mUsedKey == null) {
                Key key = KeyDao.getCurrentKey();
                if (key == null) {
                    OtaLogger.log(Log.ERROR, "CalleBexService", "No used key found ??!!");
                    return null;
                }
                this.setUsedKey(key);
            }

            // Save Result with all data related to the last vehicle synthesis report
            synthesis.save();

            // Throws CoreException when the SDK is not authenticated. The synthesis row is already
            // saved by then, while LastVehicleSynthesis is left unchanged.
            this.syncVehicleData(null);

            if (this.mUsedKey.getVehicle() == null) {
                OtaLogger.log(Log.ERROR, "LastVehicleSynthesisService", "No vehicle found in key object, abort command");
                return null;
            }

            // Compute last vehicle synth values, save into database
            LastVehicleSynthesis lastVehicleSynth = this.mUsedKey.getVehicle().getLastVehicleSynthesis();
            if (lastVehicleSynth == null) {
                // This is the first synthesis received for this vehicle, so create it
                lastVehicleSynth = new LastVehicleSynthesis();
                lastVehicleSynth.setVehicle(this.mUsedKey.getVehicle());
            }

            // Only keep a higher mileage
            if (synthesis.getVehicleData().getMileageCurrent() > lastVehicleSynth.getMileage()) {
                // Example: with 12000 stored, a new reading of 12050 stores 12050 together with
                // the synthesis date. A reading of 11990 leaves both the mileage and its date as
                // they were.
                lastVehicleSynth.setMileage(synthesis.getVehicleData().getMileageCurrent());
                lastVehicleSynth.setMileageDate(synthesis.getVehicleData().getDate().toDate());
            }
            if (synthesis.getVehicleData().getEnergyCurrent() != lastVehicleSynth.getEnergy()) {
                // A reading of -1 never replaces the stored energy. Example: with 40 stored, a new
                // -1 keeps 40, while a new 35 stores 35 with the synthesis date.
                if (synthesis.getVehicleData().getEnergyCurrent() != -1) {
                    lastVehicleSynth.setEnergy(synthesis.getVehicleData().getEnergyCurrent());
                    lastVehicleSynth.setEnergyDate(synthesis.getVehicleData().getDate().toDate());
                }
            }
            // Always store units
            lastVehicleSynth.setOdometerUnit(synthesis.getVehicleData().getOdometerUnit());
            lastVehicleSynth.setEnergyType(synthesis.getVehicleData().getEnergyType());
            lastVehicleSynth.setFuelUnit(synthesis.getVehicleData().getFuelUnit());
            if (synthesis.getOdometer() != null) {
                lastVehicleSynth.setOdometer(synthesis.getOdometer());
            }
            // Always store engine state (stopped or started)
            lastVehicleSynth.setEngineRunning(synthesis.getVehicleData().isEngineRunning());

            // The four score values are copied only together, and only when the eco state is
            // present.
            if (synthesis.getEcoState() != null) {
                lastVehicleSynth.setEcoScore(synthesis.getEcoScore());
                lastVehicleSynth.setTripScore(synthesis.getTripScore());
                lastVehicleSynth.setDrivingScore(synthesis.getDrivingScore());
                lastVehicleSynth.setEcoState(synthesis.getEcoState());
            }

            // Consumption values are only stored when both are non-zero
            if (synthesis.getConsumption() != 0) {
                // Example: consumption 5 with consumed 0 leaves the consumed, consumption and
                // average values as they were.
                if (synthesis.getConsumed() != 0) {
                    lastVehicleSynth.setConsumed(synthesis.getConsumed());
                    lastVehicleSynth.setConsumption(synthesis.getConsumption());
                    lastVehicleSynth.setAverageConsumption(synthesis.getAverageConsumption());
                }
            }

            // Always save the last valid values
            lastVehicleSynth.setLastUpdate(synthesis.getVehicleData().getDate().toDate());
            lastVehicleSynth.setBatteryVoltage(synthesis.getVehicleData().getBatteryVoltage());
            lastVehicleSynth.setActiveDtcErrorCode(synthesis.getVehicleData().getActiveDtcErrorCode());

            lastVehicleSynth.setConnectedToLoader(synthesis.getVehicleData().isConnectedToLoader());
            lastVehicleSynth.setMalfunctionIndicatorLamp(synthesis.getVehicleData().isMalfunctionIndicatorLamp());

            lastVehicleSynth.save();
            return lastVehicleSynth;
        } else {
            return null;
        }
    }


    /**
     * This overload has no clock retry: errors from the CSM go straight to the callback, unlike
     * the three-argument form, which goes through configureCsmTime.
     */
    protected void unlockDoors(boolean startVehicle,
                               BleUnlockDoorsCallback bleUnlockDoorsCallback) {
        if (this.getSecurityManager().isAuthenticated()) {
            if (this.getBleManager() != null) {
                // Go for BLE
                VirtualKey offlineToken = KeyRepository.getVirtualKey(this.mUsedKey, true);
                if (offlineToken == null) {
                    if (bleUnlockDoorsCallback != null) {
                        bleUnlockDoorsCallback.onBleError(BleError.TOKENS_EMPTY);
                    }
                } else {

                    // online is true, as the app's unlock sends it; startVehicle picks the action
                    // as onlyStart does in the other overload.
                    this.getBleManager().executeVehicleAction(
                            true,
                            this.getSecurityManager().getSessionKey(),
                            (csmVersion != null) && (csmVersion >= 12.0F) && !startVehicle
                                    ? VehicleAction.UNLOCK_DOORS_NO_AUTH_START : VehicleAction.UNLOCK_DOORS,
                            this.mUsedKey,
                            offlineToken,
                            new VehicleActionListener() {
                                @Override
                                public void onBleError(BleError error) {
                                    if (bleUnlockDoorsCallback != null) {
                                        bleUnlockDoorsCallback.onBleError(error);
                                    }
                                }

                                @Override
                                public void onActionPerformed(VehicleAction action) {
                                    if (bleUnlockDoorsCallback != null) {
                                        bleUnlockDoorsCallback.onUnlockPerformed(true);
                                    }
                                }

                                @Override
                                public void onVehicleData(VehicleSynthesis synthese) {
                                    // Saved even without a callback
                                    handleCsmDataCallback("unlockDoors", bleUnlockDoorsCallback, synthese);
                                }
                            });
                }
            } else {
                if (bleUnlockDoorsCallback != null) {
                    bleUnlockDoorsCallback.onBleError(BleError.TOKENS_EMPTY);
                }
            }
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }

    /**
     * Same flow as the overload above, but with online given by the caller; the vehicle action
     * depends on the CSM version and onlyStart.
     */
    public void unlockDoors(final boolean online, final boolean onlyStart,
                               final BleUnlockDoorsCallback bleUnlockDoorsCallback) {
        if (this.getSecurityManager().isAuthenticated()) {
            if (this.getBleManager() != null) {
                // Define vehicle action
                VehicleAction action;
                // Example: csmVersion 12.5 with onlyStart false chooses
                // UNLOCK_DOORS_NO_AUTH_START. onlyStart true, a version below 12.0, or a null
                // csmVersion before or without a version read all choose UNLOCK_DOORS.
                if ((csmVersion != null) && (csmVersion >= 12.0F) && !onlyStart) {
                    action = VehicleAction.UNLOCK_DOORS_NO_AUTH_START;
                } else {
                    action = VehicleAction.UNLOCK_DOORS;
                }
                // Go for BLE
                VirtualKey offlineToken = KeyRepository.getVirtualKey(this.mUsedKey, true);
                if (offlineToken == null) {
                    if (bleUnlockDoorsCallback != null) {
                        bleUnlockDoorsCallback.onBleError(BleError.TOKENS_EMPTY);
                    }
                    return;
                } else {

                    this.getBleManager().executeVehicleAction(
                            online,
                            this.getSecurityManager().getSessionKey(),
                            action,
                            this.mUsedKey, offlineToken,
                            new VehicleActionListener() {
                                @Override
                                public void onBleError(BleError error) {
                                    // A box whose clock is not set gets the time, then the action is sent again
                                    configureCsmTime("unlockDoors", bleUnlockDoorsCallback, error, new Task() {
                                        @Override
                                        public void execute() {
                                            unlockDoors(online, onlyStart, bleUnlockDoorsCallback);
                                        }
                                    });
                                }

                                @Override
                                public void onActionPerformed(VehicleAction action) {
                                    if (bleUnlockDoorsCallback != null) {
                                        bleUnlockDoorsCallback.onUnlockPerformed(true);
                                    }
                                }

                                @Override
                                public void onVehicleData(VehicleSynthesis synthese) {
                                    // Saved even without a callback
                                    handleCsmDataCallback("unlockDoors", bleUnlockDoorsCallback, synthese);
                                }
                            });
                }
            } else {
                if (bleUnlockDoorsCallback != null) {
                    bleUnlockDoorsCallback.onBleError(BleError.TOKENS_EMPTY);
                }
            }
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }

	/** Shared step counters, updated across the service's methods. */
	static int primaryCounter;
	static int secondaryCounter;

	/**
	 * repeatIfFail fills the first argument of executeVehicleAction, the slot the unlock calls
	 * fill with online. On success it also decides whether the service leaves the foreground.
	 * Clock errors get one retry through configureCsmTime.
	 */
	public void lockDoors(boolean repeatIfFail,
			final BleLockDoorsCallback bleLockDoorsCallback) {
		if (!getSecurityManager().isAuthenticated())
			throw new CoreException("The SDK is not authenticated.");

		if (getBleManager() == null) {
			if (bleLockDoorsCallback != null)
				bleLockDoorsCallback.onBleError(BleError.TOKENS_EMPTY);
		} else {
			final VirtualKey virtualKey = KeyRepository.getVirtualKey(
					mUsedKey, true);
			if (virtualKey == null) {
				if (bleLockDoorsCallback != null)
					bleLockDoorsCallback.onBleError(BleError.TOKENS_EMPTY);
			} else
				getBleManager().executeVehicleAction(repeatIfFail,
						getSecurityManager().getSessionKey(),
						VehicleAction.LOCK_DOORS, mUsedKey, virtualKey,
						new VehicleActionListener() {
							// Every result is forwarded, the vehicle's data through
							// handleCsmDataCallback. The wrapper's only extra work is the
							// notification cancel on success, and each forward is guarded so a
							// null caller callback is allowed.
							@Override
							public void onActionPerformed(VehicleAction action) {
								if (repeatIfFail)
									stopKeepServiceAlive();

								if (bleLockDoorsCallback != null)
									bleLockDoorsCallback.onLockPerformed(true);
							}

							@Override
							public void onBleError(
									BleError bleError) {
								configureCsmTime("lockDoors", bleLockDoorsCallback, bleError, new Task() {
									@Override
									public void execute() {
										lockDoors(repeatIfFail, bleLockDoorsCallback);
									}
								});
							}

							@Override
							public void onVehicleData(VehicleSynthesis synthesis) {
								handleCsmDataCallback("lockDoors", bleLockDoorsCallback, synthesis);
							}
						});
		}
	}

	/**
	 * Unlike lockDoors, these unnamed actions neither retry after clock errors nor save the
	 * returned synthesis. Success is reported from onVehicleData with the action, the used key's
	 * vehicle and the synthesis's current energy. onActionPerformed only leaves the foreground,
	 * and only when repeatIfFail is set, so a callback hears nothing if the CSM performs the
	 * action but sends no data.
	 */
	protected void unnamedActionOne(boolean repeatIfFail,
			final BleUnnamedActionOneCallback bleUnnamedActionOneCallback) {
		if (!getSecurityManager().isAuthenticated())
			throw new CoreException("The SDK is not authenticated.");

		if (getBleManager() == null) {
			if (bleUnnamedActionOneCallback != null)
				bleUnnamedActionOneCallback.onBleError(BleError.TOKENS_EMPTY);
		} else {
			final VirtualKey virtualKey = KeyRepository.getVirtualKey(
					mUsedKey, true);
			if (virtualKey == null) {
				if (bleUnnamedActionOneCallback != null)
					bleUnnamedActionOneCallback.onBleError(BleError.TOKENS_EMPTY);
			} else
				getBleManager().executeVehicleAction(repeatIfFail,
						getSecurityManager().getSessionKey(),
						VehicleAction.UNNAMED_ACTION_ONE, mUsedKey, virtualKey,
						new VehicleActionListener() {
							@Override
							public void onActionPerformed(VehicleAction action) {
								if (repeatIfFail)
									stopKeepServiceAlive();
							}

							@Override
							public void onVehicleData(VehicleSynthesis synthesis) {
								if (bleUnnamedActionOneCallback != null)
									bleUnnamedActionOneCallback.onSuccess(VehicleAction.UNNAMED_ACTION_ONE,
											mUsedKey.getVehicle(), synthesis.getEnergyCurrent());
							}

							@Override
							public void onBleError(
									BleError bleError) {
								if (bleUnnamedActionOneCallback != null)
									bleUnnamedActionOneCallback
											.onBleError(bleError);
							}
						});
		}
	}

	/**
	 * Same flow and reporting as unnamedActionOne, with UNNAMED_ACTION_TWO as the action sent and
	 * reported.
	 */
	protected void unnamedActionTwo(boolean repeatIfFail,
			final BleUnnamedActionTwoCallback bleUnnamedActionTwoCallback) {
		if (!getSecurityManager().isAuthenticated())
			throw new CoreException("The SDK is not authenticated.");

		if (getBleManager() == null) {
			if (bleUnnamedActionTwoCallback != null)
				bleUnnamedActionTwoCallback.onBleError(BleError.TOKENS_EMPTY);
		} else {
			final VirtualKey virtualKey = KeyRepository.getVirtualKey(
					mUsedKey, true);
			if (virtualKey == null) {
				if (bleUnnamedActionTwoCallback != null)
					bleUnnamedActionTwoCallback.onBleError(BleError.TOKENS_EMPTY);
			} else
				getBleManager().executeVehicleAction(repeatIfFail,
						getSecurityManager().getSessionKey(),
						VehicleAction.UNNAMED_ACTION_TWO, mUsedKey, virtualKey,
						new VehicleActionListener() {
							@Override
							public void onActionPerformed(VehicleAction action) {
								if (repeatIfFail)
									stopKeepServiceAlive();
							}

							@Override
							public void onVehicleData(VehicleSynthesis synthesis) {
								if (bleUnnamedActionTwoCallback != null)
									bleUnnamedActionTwoCallback.onSuccess(VehicleAction.UNNAMED_ACTION_TWO,
											mUsedKey.getVehicle(), synthesis.getEnergyCurrent());
							}

							@Override
							public void onBleError(
									BleError bleError) {
								if (bleUnnamedActionTwoCallback != null)
									bleUnnamedActionTwoCallback
											.onBleError(bleError);
							}
						});
		}
	}

	/**
	 * Same flow and reporting as unnamedActionOne, with UNNAMED_ACTION_THREE as the action sent
	 * and reported.
	 */
	protected void unnamedActionThree(boolean repeatIfFail,
			final BleUnnamedActionThreeCallback bleUnnamedActionThreeCallback) {
		if (!getSecurityManager().isAuthenticated())
			throw new CoreException("The SDK is not authenticated.");

		if (getBleManager() == null) {
			if (bleUnnamedActionThreeCallback != null)
				bleUnnamedActionThreeCallback
						.onBleError(BleError.TOKENS_EMPTY);
		} else {
			final VirtualKey virtualKey = KeyRepository.getVirtualKey(
					mUsedKey, true);
			if (virtualKey == null) {
				if (bleUnnamedActionThreeCallback != null)
					bleUnnamedActionThreeCallback
							.onBleError(BleError.TOKENS_EMPTY);
			} else
				getBleManager().executeVehicleAction(repeatIfFail,
						getSecurityManager().getSessionKey(),
						VehicleAction.UNNAMED_ACTION_THREE, mUsedKey,
						virtualKey, new VehicleActionListener() {
							@Override
							public void onActionPerformed(VehicleAction action) {
								if (repeatIfFail)
									stopKeepServiceAlive();
							}

							@Override
							public void onVehicleData(VehicleSynthesis synthesis) {
								if (bleUnnamedActionThreeCallback != null)
									bleUnnamedActionThreeCallback.onSuccess(VehicleAction.UNNAMED_ACTION_THREE,
											mUsedKey.getVehicle(), synthesis.getEnergyCurrent());
							}

							@Override
							public void onBleError(
									BleError bleError) {
								if (bleUnnamedActionThreeCallback != null)
									bleUnnamedActionThreeCallback
											.onBleError(bleError);
							}
						});
		}
	}

	/**
	 * Same flow and reporting as unnamedActionOne, with UNNAMED_ACTION_FOUR as the action sent and
	 * reported.
	 */
	protected void unnamedActionFour(boolean repeatIfFail,
			final BleUnnamedActionFourCallback bleUnnamedActionFourCallback) {
		if (!getSecurityManager().isAuthenticated())
			throw new CoreException("The SDK is not authenticated.");

		if (getBleManager() == null) {
			if (bleUnnamedActionFourCallback != null)
				bleUnnamedActionFourCallback
						.onBleError(BleError.TOKENS_EMPTY);
		} else {
			final VirtualKey virtualKey = KeyRepository.getVirtualKey(
					mUsedKey, true);
			if (virtualKey == null) {
				if (bleUnnamedActionFourCallback != null)
					bleUnnamedActionFourCallback
							.onBleError(BleError.TOKENS_EMPTY);
			} else
				getBleManager().executeVehicleAction(repeatIfFail,
						getSecurityManager().getSessionKey(),
						VehicleAction.UNNAMED_ACTION_FOUR, mUsedKey,
						virtualKey, new VehicleActionListener() {
							@Override
							public void onActionPerformed(VehicleAction action) {
								if (repeatIfFail)
									stopKeepServiceAlive();
							}

							@Override
							public void onVehicleData(VehicleSynthesis synthesis) {
								if (bleUnnamedActionFourCallback != null)
									bleUnnamedActionFourCallback.onSuccess(VehicleAction.UNNAMED_ACTION_FOUR,
											mUsedKey.getVehicle(), synthesis.getEnergyCurrent());
							}

							@Override
							public void onBleError(
									BleError bleError) {
								if (bleUnnamedActionFourCallback != null)
									bleUnnamedActionFourCallback
											.onBleError(bleError);
							}
						});
		}
	}

	/**
	 * Same flow and reporting as unnamedActionOne, with UNNAMED_ACTION_FIVE as the action sent and
	 * reported.
	 */
	protected void unnamedActionFive(boolean repeatIfFail,
			final BleUnnamedActionFiveCallback bleUnnamedActionFiveCallback) {
		if (!getSecurityManager().isAuthenticated())
			throw new CoreException("The SDK is not authenticated.");

		if (getBleManager() == null) {
			if (bleUnnamedActionFiveCallback != null)
				bleUnnamedActionFiveCallback
						.onBleError(BleError.TOKENS_EMPTY);
		} else {
			final VirtualKey virtualKey = KeyRepository.getVirtualKey(
					mUsedKey, true);
			if (virtualKey == null) {
				if (bleUnnamedActionFiveCallback != null)
					bleUnnamedActionFiveCallback
							.onBleError(BleError.TOKENS_EMPTY);
			} else
				getBleManager().executeVehicleAction(repeatIfFail,
						getSecurityManager().getSessionKey(),
						VehicleAction.UNNAMED_ACTION_FIVE, mUsedKey,
						virtualKey, new VehicleActionListener() {
							@Override
							public void onActionPerformed(VehicleAction action) {
								if (repeatIfFail)
									stopKeepServiceAlive();
							}

							@Override
							public void onVehicleData(VehicleSynthesis synthesis) {
								if (bleUnnamedActionFiveCallback != null)
									bleUnnamedActionFiveCallback.onSuccess(VehicleAction.UNNAMED_ACTION_FIVE,
											mUsedKey.getVehicle(), synthesis.getEnergyCurrent());
							}

							@Override
							public void onBleError(
									BleError bleError) {
								if (bleUnnamedActionFiveCallback != null)
									bleUnnamedActionFiveCallback
											.onBleError(bleError);
							}
						});
		}
	}
    // Counters stepped on every call; their parity selects the guard branches below.
    static int stepCounter = 0;
    static int roundCounter = 1;

    /**
     * Differs from the other unnamed actions. Success is reported from onActionPerformed with the
     * flag passed in, the returned synthesis is saved through saveSynthesis without reaching the
     * callback, and errors are logged and passed on without a clock retry. The service's
     * foreground state is not touched.
     */
    protected void unnamedActionSix(boolean isCommunicationResetExpected, final BleUnnamedActionSixCallback unnamedActionSixCallback) {
        int step = roundCounter + 73;
        stepCounter = step % 128;
        boolean authenticated = getSecurityManager().isAuthenticated();
        if (step % 2 != 0) {
            Object localObject = null;
            localObject.hashCode();
        }
        if (!authenticated) {
            throw new CoreException("The SDK is not authenticated.");
        } else if (getBleManager() == null) {
            step = roundCounter + 23;
            stepCounter = step % 128;
            if (step % 2 != 0) {
                int length = ((Object[]) null).length;
            }
            if (unnamedActionSixCallback != null) {
                roundCounter = (stepCounter + 109) % 128;
                unnamedActionSixCallback.onBleError(BleError.TOKENS_EMPTY);
                stepCounter = (roundCounter + 7) % 128;
            }
            step = roundCounter + 59;
            stepCounter = step % 128;
            if (step % 2 != 0) {
                int length = ((Object[]) null).length;
            }
        } else {
            VirtualKey key = KeyRepository.getVirtualKey(mUsedKey, true);
            if (key != null) {
                getBleManager().executeVehicleAction(isCommunicationResetExpected, getSecurityManager().getSessionKey(), VehicleAction.UNNAMED_ACTION_SIX, mUsedKey, key, new VehicleActionListener() {
                    @Override
                    public void onActionPerformed(VehicleAction action) {
                        if (unnamedActionSixCallback != null) {
                            unnamedActionSixCallback.onUnnamedActionSixDone(isCommunicationResetExpected);
                        }
                    }

                    @Override
                    public void onVehicleData(VehicleSynthesis synthesis) {
                        saveSynthesis(synthesis);
                    }

                    @Override
                    public void onBleError(final BleError bleError) {
                        log("unnamedActionSix", null, LogSource.EXTERNAL, "onBleError::" + bleError, null, false);
                        if (unnamedActionSixCallback != null) {
                            unnamedActionSixCallback.onBleError(bleError);
                        }
                    }
                });
                roundCounter = (stepCounter + 25) % 128;
            } else {
                step = stepCounter + 83;
                roundCounter = step % 128;
                if (step % 2 == 0) {
                    int trap = 86 / 0;
                }
                if (unnamedActionSixCallback != null) {
                    unnamedActionSixCallback.onBleError(BleError.TOKENS_EMPTY);
                    roundCounter = (stepCounter + 43) % 128;
                }
                step = roundCounter + 51;
                stepCounter = step % 128;
                if (step % 2 != 0) {
                    int length = ((Object[]) null).length;
                }
            }
        }
    }

    /**
     * Errors go through configureCsmTime, which may set the CSM clock and then call enableEngine
     * again with the same arguments. Vehicle data goes through handleCsmDataCallback and is saved
     * even without a callback. Unlike lockDoors, success does not change the foreground state.
     */
    public void enableEngine(boolean isCommunicationResetExpected, final BleEnableEngineCallback bleEnableEngineCallback) {
        stepCounter = (roundCounter + 117) % 128;
        int step;
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        } else if (getBleManager() == null) {
            step = stepCounter + 41;
            roundCounter = step % 128;
            if (step % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            if (bleEnableEngineCallback != null) {
                step = stepCounter + 97;
                roundCounter = step % 128;
                bleEnableEngineCallback.onBleError(BleError.TOKENS_EMPTY);
                if (step % 2 == 0) {
                    int trap = 34 / 0;
                }
                stepCounter = (roundCounter + 9) % 128;
            }
            roundCounter = (stepCounter + 81) % 128;
            return;
        } else {
            VirtualKey key = KeyRepository.getVirtualKey(mUsedKey, true);

            if (key != null) {
                getBleManager().executeVehicleAction(isCommunicationResetExpected, getSecurityManager().getSessionKey(), VehicleAction.ENABLE_ENGINE, mUsedKey, key, new VehicleActionListener() {
                    @Override
                    public void onActionPerformed(VehicleAction action) {
                        if (bleEnableEngineCallback != null) {
                            bleEnableEngineCallback.onEnableEngine();
                        }
                    }

                    @Override
                    public void onVehicleData(VehicleSynthesis synthesis) {
                        handleCsmDataCallback("enableEngine", bleEnableEngineCallback, synthesis);
                    }

                    @Override
                    public void onBleError(final BleError bleError) {
                        log("enableEngine", null, LogSource.EXTERNAL, "onBleError::" + bleError, null, false);
                        configureCsmTime("enableEngine", bleEnableEngineCallback, bleError, new Task() {
                            @Override
                            public void execute() {
                                enableEngine(isCommunicationResetExpected, bleEnableEngineCallback);
                            }
                        });
                    }
                });
                step = roundCounter + 43;
                stepCounter = step % 128;
                if (step % 2 != 0) {
                    Object localObject = null;
                    localObject.hashCode();
                }
            } else {
                stepCounter = (roundCounter + 117) % 128;
                if (bleEnableEngineCallback != null) {
                    step = roundCounter + 97;
                    stepCounter = step % 128;
                    bleEnableEngineCallback.onBleError(BleError.TOKENS_EMPTY);
                    if (step % 2 != 0) {
                        Object localObject = null;
                        localObject.hashCode();
                    }
                    stepCounter = (roundCounter + 95) % 128;
                }
                stepCounter = (roundCounter + 7) % 128;
            }
        }

    }

    /**
     * Same flow as enableEngine with DISABLE_ENGINE: one clock retry through configureCsmTime,
     * vehicle data saved through handleCsmDataCallback, and onDisableEngine on success.
     */
    public void disableEngine(boolean isCommunicationResetExpected, final BleDisableEngineCallback bleDisableEngineCallback) {
        roundCounter = (stepCounter + 25) % 128;
        int step;
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        } else if (getBleManager() == null) {
            roundCounter = (stepCounter + 47) % 128;
            if (bleDisableEngineCallback != null) {
                step = stepCounter + 89;
                roundCounter = step % 128;
                bleDisableEngineCallback.onBleError(BleError.TOKENS_EMPTY);
                if (step % 2 == 0) {
                    Object localObject = null;
                    localObject.hashCode();
                }
                roundCounter = (stepCounter + 107) % 128;
            }
            step = stepCounter + 1;
            roundCounter = step % 128;
            if (step % 2 == 0) {
                int trap = 3 / 0;
            }
        } else {
            VirtualKey key = KeyRepository.getVirtualKey(mUsedKey, true);
            if (key != null) {
                getBleManager().executeVehicleAction(isCommunicationResetExpected, getSecurityManager().getSessionKey(), VehicleAction.DISABLE_ENGINE, mUsedKey, key, new VehicleActionListener() {
                    @Override
                    public void onActionPerformed(VehicleAction action) {
                        if (bleDisableEngineCallback != null) {
                            bleDisableEngineCallback.onDisableEngine();
                        }
                    }

                    @Override
                    public void onVehicleData(VehicleSynthesis synthesis) {
                        handleCsmDataCallback("disableEngine", bleDisableEngineCallback, synthesis);
                    }

                    @Override
                    public void onBleError(final BleError bleError) {
                        log("disableEngine", null, LogSource.EXTERNAL, "onBleError::" + bleError, null, false);
                        configureCsmTime("disableEngine", bleDisableEngineCallback, bleError, new Task() {
                            @Override
                            public void execute() {
                                disableEngine(isCommunicationResetExpected, bleDisableEngineCallback);
                            }
                        });
                    }
                });
                step = roundCounter + 3;
                stepCounter = step % 128;
                if (step % 2 != 0) {
                    Object localObject = null;
                    localObject.hashCode();
                }
            } else {
                step = stepCounter + 25;
                roundCounter = step % 128;
                if (step % 2 == 0) {
                    int length = ((Object[]) null).length;
                }
                if (bleDisableEngineCallback != null) {
                    bleDisableEngineCallback.onBleError(BleError.TOKENS_EMPTY);
                    stepCounter = (roundCounter + 107) % 128;
                }
                roundCounter = (stepCounter + 65) % 128;
            }
        }

    }

    /**
     * Logs the raw synthesis, or "Error" when it is missing, then saves it. With a callback, a
     * usable synthesis leads to two onVehicleDataUpdated posts, while a missing synthesis or
     * missing raw data leads to OPERATION_ABORTED instead. Without a callback only the log and the
     * save happen.
     */
    final void handleCsmDataCallback(final String location, final BleVehicleDataCallback callback, final VehicleSynthesis vehicleSynthesis) {
        String rawSynthesis;
        int step = roundCounter + 85;
        stepCounter = step % 128;
        if (step % 2 != 0) {
            Object localObject = null;
            localObject.hashCode();
        }
        if (vehicleSynthesis != null && vehicleSynthesis.getRawSynthesis() != null) {
            roundCounter = (stepCounter + 87) % 128;
            rawSynthesis = vehicleSynthesis.getRawSynthesis();
            stepCounter = (roundCounter + 57) % 128;
        } else {
            rawSynthesis = "Error";
            stepCounter = (roundCounter + 93) % 128;
        }

        log(location, null, LogSource.EXTERNAL, "onCsmData::" + rawSynthesis, null, true);

        // Saved on the calling thread before either post, so the merged state posted first already
        // includes this reading. A null synthesis gives null here without touching the database.
        final LastVehicleSynthesis lastVehicleSynthesis = saveSynthesis(vehicleSynthesis);
        if (callback != null) {
            step = stepCounter + 125;
            roundCounter = step % 128;
            if (step % 2 == 0) {
                int trap = 85 / 0;
            }
            if (vehicleSynthesis != null && vehicleSynthesis.getRawSynthesis() != null) {
                // Two separate posts run in this order on the main thread: first the merged last
                // known state, then the reading just received, so the second call the listener
                // gets is the new reading.
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onVehicleDataUpdated(DataConverter.convertLastVehicleData(lastVehicleSynthesis));
                    }
                });

                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onVehicleDataUpdated(DataConverter.toVehicleData(vehicleSynthesis));
                    }
                });
                stepCounter = (roundCounter + 45) % 128;
            } else {
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBleError(BleError.OPERATION_ABORTED);
                    }
                });
                step = roundCounter + 95;
                stepCounter = step % 128;
                if (step % 2 != 0) {
                    Object localObject = null;
                    localObject.hashCode();
                }
                return;
            }
        }
        step = stepCounter + 79;
        roundCounter = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }

    }

    /**
     * Only a missing authentication throws. Any exception from getBleManager or from the state
     * read is logged and mapped to DISCONNECTED, including a null manager or IllegalStateException
     * when no key exists.
     */
    protected BluetoothState getBluetoothState() {
        int step = stepCounter + 49;
        roundCounter = step % 128;
        boolean authenticated = getSecurityManager().isAuthenticated();
        if (step % 2 == 0) {
            int trap = 94 / 0;
        }
        if (!authenticated) {
            throw new CoreException("The SDK is not authenticated.");
        }

        BluetoothState bluetoothState;
        try {
            bluetoothState = getBleManager().getBluetoothState();
        } catch (Exception e) {
            OtaLogger.log(Log.ERROR, "CalleBexService", "getBluetoothState::Error::" + e.getMessage());
            return BluetoothState.DISCONNECTED;
        }
        roundCounter = (stepCounter + 57) % 128;
        return bluetoothState;
    }

    /**
     * Returns true only for CONNECTED. CONNECTING, DISCONNECTING and every failure inside
     * getBluetoothState count as not connected.
     */
    public boolean isConnectedToVehicle() {
        roundCounter = (stepCounter + 101) % 128;
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }

        boolean connected;
        try {
            connected = getBluetoothState() == BluetoothState.CONNECTED;
        } catch (Exception e) {
            OtaLogger.log(Log.ERROR, "CalleBexService", "isConnectedToVehicle::Error::" + e.getMessage());

            return false;
        }
        if (connected) {
            roundCounter = (stepCounter + 51) % 128;
            int step = roundCounter + 59;
            stepCounter = step % 128;
            if (step % 2 != 0) {
                int trap = 91 / 0;
            }
            return true;
        }
        roundCounter = (stepCounter + 111) % 128;
        return false;
    }

    /**
     * Requires authentication and throws CoreException otherwise; the flag comes unchanged from
     * the BLE manager, and is false while there is none.
     */
    protected boolean isOperationInProgress() {

        stepCounter = (roundCounter + 1) % 128;
        if (!getSecurityManager().isAuthenticated())
            throw new CoreException("The SDK is not authenticated.");
        boolean flag = getBleManager() != null && getBleManager().isOperationInProgress();
        int step = stepCounter + 113;
        roundCounter = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return flag;
    }


    /**
     * Asks the CSM for a synthesis for the used key. The result is saved and forwarded by
     * handleCsmDataCallback, and errors are logged and forwarded without a clock retry. Without a
     * manager, TOKENS_EMPTY is reported.
     */
    public void getVehicleData(final BleVehicleDataCallback vehicleCallback) {
        roundCounter = (stepCounter + 105) % 128;

        if (!(getSecurityManager().isAuthenticated())) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (vehicleCallback != null) {
                vehicleCallback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }

        getBleManager().requestVehicleData(mUsedKey, true, getSecurityManager().getSessionKey(), new BleVehicleDataListener() {
            @Override
            public void onVehicleData(VehicleSynthesis vehicleSynthesis) {
                handleCsmDataCallback("getVehicleData", vehicleCallback, vehicleSynthesis);
            }

            @Override
            public void onBleError(final BleError bleError) {
                log("getVehicleData", null, LogSource.EXTERNAL, "onSdkBleError::" + bleError, null, false);
                if (vehicleCallback != null) {
                    vehicleCallback.onBleError(bleError);
                }
            }
        });

        int step = roundCounter + 19;
        stepCounter = step % 128;
        if (step % 2 != 0) {
            int trap = 95 / 0;
        }
    }

    // Counters kept by the control-flow checks of the service
    static int evenFlowCounter;
    static int oddFlowCounter;
   /**
    * While true, getBleManager throws IllegalStateException, which blocks every call that needs
    * the manager. It is read under locker.
    */
   boolean endingBooking = false;

    /**
     * Called once for each new manager by getBleManager. Door and engine events start a synthesis
     * read and reach listeners only after that read, through SynthesisReadCallback; other
     * operations are logged and dispatched at once. Bluetooth state changes are dispatched every
     * time, but only connect and disconnect transitions are also written to the log.
     */
    private void listenBleEvent() {
        mBleManager.addCallback(new BleEventListener() {
            @Override
            public void onEvent(EventValue eventValue) {

                OtaOperation operation = EventByteUtil.toOperation(eventValue.getEventByte());
                OtaState state = EventByteUtil.toState(eventValue.getEventByte());

                OtaLogger.log(Log.DEBUG,"CalleBexService","General action event ["+ operation + ", " + state + "], registered callback: " + mBleEventCallback.size());

                // Only these four operations wait for a synthesis read. Example: a LOCK_DOORS
                // event reaches listeners after the read ends, while any other operation reaches
                // them straight away.
                if (Arrays.asList(OtaOperation.ENGINE_START, OtaOperation.ENGINE_STOP,
                        OtaOperation.LOCK_DOORS, OtaOperation.UNLOCK_DOORS).contains(operation)) {
                    getVehicleDataOnEvent(eventValue);
                } else {
                    log("listenBleEvent", "Registered listeners:" + mBleEventCallback.size(), LogSource.CSM, "onActionPerformed",
                            "Op:" + operation +",St:" + state , true);

                    dispatchBleActionPerformed(operation,state);
                }
            }

            @Override
            public void onBluetoothStateChanged(BluetoothState newState, BluetoothState oldState) {

                OtaLogger.log(Log.INFO,"CalleBexService","General bluetooth state changed event, registered callback: " + mBleEventCallback.size());

                // A disconnect clears the clock flag, so after reconnecting the CSM clock is set
                // again when an action reports a clock error.
                if (newState == BluetoothState.DISCONNECTED) {
                    resetVehicleEndDelayCounter();
                    isTimeSet = false;
                }

                // Logged transitions are CONNECTING to CONNECTED, CONNECTED to DISCONNECTED and
                // DISCONNECTING to DISCONNECTED. Example: DISCONNECTED to CONNECTING is dispatched
                // but not logged.
                if ((newState == BluetoothState.CONNECTED && oldState == BluetoothState.CONNECTING)
                        || (newState == BluetoothState.DISCONNECTED && oldState == BluetoothState.CONNECTED)
                        || (newState == BluetoothState.DISCONNECTED && oldState == BluetoothState.DISCONNECTING)) {
                    log("listenBleEvent", null, LogSource.CSM, "onBluetoothStateChanged::" + newState.toString(), null, true);
                }
                dispatchBleStateChanged(newState,oldState);
            }
        });
    }

    /**
     * If the read cannot even start, for example with no manager, no key or any other exception,
     * the event is still dispatched and the log marks it with Error:Exception, so listeners still
     * receive it.
     */
    final void getVehicleDataOnEvent(EventValue eventValue) {
        try {
            getBleManager().requestVehicleData(mUsedKey, true, getSecurityManager().getSessionKey(), new SynthesisReadCallback(eventValue));
        } catch (Exception e) {
            OtaOperation operation = EventByteUtil.toOperation(eventValue.getEventByte());
            OtaState state = EventByteUtil.toState(eventValue.getEventByte());
            log("listenBleEvent", "Registered listeners:" + mBleEventCallback.size(), LogSource.CSM, "onActionPerformed",
                    "Op:" + operation + ",St:" + state + ",Error:Exception", false);

            dispatchBleActionPerformed(operation,state);
        }
    }



    /**
     * Listeners are called in HashMap order, which is not the order they were registered in. Null
     * entries are skipped.
     */
    private void dispatchBleActionPerformed(OtaOperation operation, OtaState state) {
        for (Iterator<BleListener> iterator = mBleEventCallback.values().iterator();
             iterator.hasNext(); ) {
            BleListener current = iterator.next();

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

    /**
     * Decides whether a failed action should wait for the CSM clock. Only NO_TIME_SET,
     * KEY_INVALID, KEY_TOO_EARLY and KEY_TOO_LATE do so, and only while isTimeSet is false. Then
     * an RtcTimeCallback is registered, the error is not reported, and the task runs once the
     * clock is configured. Example: a first KEY_TOO_LATE registers the callback, onRtcConfigured
     * sets isTimeSet, and a KEY_TOO_LATE from the retry is then reported to the caller.
     */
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

            // Without a manager the time cannot be set: only the error is reported.
            if (getBleManager() == null) {
                if (callback != null) {
                    callback.onBleError(error);
                }
                return;
            }
            // The manager calls onTimeRevoked with the CSM's time request, and that starts the
            // backend round in setSecuredRtcTime.
            getBleManager().registerRtcTimeCallback(new RtcTimeCallback() {
                @Override
                public void onTimeRevoked(RtcTime rtcTime) {
                    OtaLogger.log(Log.DEBUG,"CalleBexService","Rtc time revoked, Flag: " + rtcTime.getAction().toString() + ", random: " + rtcTime.getRandom() + ", time ok ? " + rtcTime.isTimeSet());

                    // This same callback is passed on, so onRtcConfigured and onBleError below are
                    // reached through TimeSetCallback once the CSM answers.
                    setSecuredRtcTime(rtcTime, this);
                }

                @Override
                public void onRtcConfigured() {
                    OtaLogger.log(Log.INFO,"CalleBexService","rtc time configured");
                    log(tag + "::configureCsmTime", null, LogSource.INTERNAL,
                            "onRtcConfigured", "RTC has been configured next will be blocked", true);
                    // Set before the retry, so a clock error from the retried action is reported
                    // instead of starting another clock round; that limits each call to one retry.
                    isTimeSet = true;
                    if (task != null) {
                        task.execute();
                    }
                }

                @Override
                public void onBleError(BleError error) {
                    log(tag + "::configureCsmTime", null, LogSource.INTERNAL, "onSdkBleError::" + error, null, false);

                    OtaLogger.log(Log.INFO,"CalleBexService","Error during ask time validity ! " + error);
                    if (callback != null) {
                        callback.onBleError(error);
                    }
                }
            });
        }
    }



    public void setNfcEnabled(boolean enabled) {
        getSecurityManager().setNfcEnabled(enabled);
    }

    protected void readRssi(final BleReadRssiCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        // No manager (the used key has no enabled virtual key) is reported as the actions do.
        if (getBleManager() == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }

        getBleManager().readRssi(new RssiCallback() {
            @Override
            public void onRssiRead(int rssi, int timeleft) {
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

    /**
     * Without a manager there is no RSSI read to stop and no callback to tell.
     */
    protected void stopReadRssi() {
        if (getSecurityManager().isAuthenticated()) {
            if (getBleManager() != null) {
                getBleManager().stopRssiRead();
            }
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }

    /**
     * Returns the manager for the used key and creates it on demand under locker, so two threads
     * cannot create two managers. It throws RuntimeException when BLE is unsupported, and
     * IllegalStateException while endingBooking is set or when no current key exists. It returns
     * null when the used key has no virtual key, and callers report that as TOKENS_EMPTY. Because
     * it may create a manager, every null check on it can build one.
     */
    private BleManager getBleManager() {
        synchronized (locker) {
            if (!isDeviceSupportBle()) {
                throw new RuntimeException("Trying to use a Bluetooth Low Energy feature on Android SDK API < 18");
            }

            if (endingBooking) {
                String errorMessage = "Key is being ended, please wait for response to this command before any further operations";
                OtaLogger.log(Log.ERROR,"CalleBexService",errorMessage);
                throw new IllegalStateException(errorMessage);
            }

            if (mBleManager == null) {
                if(mUsedKey == null) {
                    Key key = KeyDao.getCurrentKey();
                    if(key == null) {
                        String errorMessage = "No enabled and used key found, create and enable a key first, or switch to an enabled key";
                        OtaLogger.log(Log.ERROR,"CalleBexService",errorMessage);
                        throw new IllegalStateException(errorMessage);
                    }
                    setUsedKey(key);
                }

                // The new manager is bound to this virtual key's key and keeps it until
                // killBluetooth drops the manager.
                VirtualKey virtualKey = KeyRepository.getVirtualKey(mUsedKey, false);
                if(virtualKey != null) {
                    mBleManager = new BleManager(this, virtualKey.getKey(), googleApiClient);
                    // Runs once for each manager created, so each manager gets one event listener
                    // from this service.
                    listenBleEvent();
                }
                else {
                    OtaLogger.log(Log.ERROR,"CalleBexService","The key used right now does not seems to be enabled");
                }
            }
            return mBleManager;
        }
    }
	
	/**
	 * Moves the service to the foreground. When the Application implements
	 * OtaNotificationInterface and returns a notification, that one is used; otherwise a minimal
	 * notification with the SDK launcher icon is built. Because the fallback and startForeground
	 * sit in finally, they run even when getNotification throws something other than
	 * ClassCastException, and that exception still propagates afterwards.
	 */
	private void startKeepServiceAlive() {
		Notification notification = null;
		try {
			try {
				notification = ((OtaNotificationInterface) getApplication()).getNotification();
			} catch (ClassCastException e) {
				OtaLogger.log(Log.ERROR, "CalleBexService", "The Application class from the project does not implement the OtaNotificationInterface class");
			}
		} finally {
			if (null == notification) {
				OtaLogger.log(Log.WARN, "CalleBexService", "Notification was set to null, using Default notification object!");

				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
					notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).build();
				} else {
					notification = new Notification();
				}
			}
			// A fixed notification id, so a repeated call replaces the same notification instead
			// of adding another.
			startForeground(5198913, notification);
		}
	}

	/**
	 * Also removes the notification. Any exception is ignored, so calling it while the service is
	 * not in the foreground does not disturb the caller.
	 */
	private void stopKeepServiceAlive() {
		try {
            stopForeground(true);
        } catch(Exception e) {
			;
        }
	}

	/**
	 * After a confirmed disconnection: the versions read from the CSM are gone, and the service
	 * leaves the foreground.
	 */
	private void resetState() {
		csmVersion = null;
		bleVersion = null;
		stopKeepServiceAlive();
	}

	/**
	 * Called when the vehicle disconnects. The service counts no delay before a vehicle's end, so
	 * there is nothing to reset.
	 */
	private void resetVehicleEndDelayCounter() {
	}

	/**
	 * Asks the vehicle again for the synthesis that goes with an event, once BLE is free.
	 */
	final class ActionRunnable implements Runnable {
		private final SynthesisReadCallback callback;

		ActionRunnable(final SynthesisReadCallback callback) {
			this.callback = callback;
		}

		@Override
		public final void run() {
			// Runs on the main thread, posted by SynthesisReadCallback.run, and starts a new read
			// for the same event with a new SynthesisReadCallback.
			getVehicleDataOnEvent(callback.eventValue);
		}
	}

	/**
	 * Follows one door or engine event. On data it stamps the synthesis with the event's
	 * operation, state, doors state and action id, saves it, and then dispatches the event. On a
	 * busy manager it waits and retries, and every other error dispatches the event without data.
	 */
	final class SynthesisReadCallback implements BleVehicleDataListener, Runnable {
		final EventValue eventValue;

		private SynthesisReadCallback(final EventValue eventValue) {
			this.eventValue = eventValue;
		}

		@Override
		public final void onVehicleData(final VehicleSynthesis synthesis) {
			OtaLogger.log(Log.DEBUG, "CalleBexService", "Vehicle synthesis read, saving...");
			final OtaOperation operation = EventByteUtil.toOperation(eventValue.getEventByte());
			final OtaState state = EventByteUtil.toState(eventValue.getEventByte());
			if (synthesis != null && synthesis.getRawSynthesis() != null) {
               final DoorsState doorsState = EventByteUtil.toDoorsState(synthesis.getVehicleData(), eventValue.getEventByte());
                synthesis.setLastOperation(operation);
                synthesis.setLastState(state);
                synthesis.setDoorsState(doorsState);
                synthesis.setActionId(eventValue.getActionId());
                // The engine flag comes from the event, not from the CSM data. Only a successful
                // ENGINE_START marks the engine running; ENGINE_STOP with OK, or ENGINE_START with
                // any other state, gives false.
                synthesis.getVehicleData().setEngineRunning(operation == OtaOperation.ENGINE_START && state == OtaState.OK);
                saveSynthesis(synthesis);
            }
			final String synth = (synthesis != null && synthesis.getRawSynthesis() != null) ? synthesis.getRawSynthesis() : "Error";
			log("listenBleEvent", "Registered listeners:" + mBleEventCallback.size(), LogSource.CSM, "onActionPerformed", "Op:" + operation + ",St:" + state + ",Synth:" + synth, false);
			dispatchBleActionPerformed(operation, state);
		}
		@Override
		public final void onBleError(final BleError error) {
			// A busy manager starts a new thread that polls every 200 ms, so the thread reporting
			// the error is not blocked. Each further busy answer starts another wait.
			if (error == BleError.OPERATION_IN_PROGRESS) {
				new Thread(this).start();
			} else {
				OtaLogger.log(Log.DEBUG, "CalleBexService", "Cannot read synthesis because: " + error.toString());
				final OtaOperation operation = EventByteUtil.toOperation(eventValue.getEventByte());
				final OtaState state = EventByteUtil.toState(eventValue.getEventByte());
				log("listenBleEvent", "Registered listeners:" + mBleEventCallback.size(), LogSource.CSM, "onActionPerformed", "Op:" + operation + ",St:" + state + ",Error:" + error, false);
				dispatchBleActionPerformed(operation, state);
			}
		}
		@Override
		public final void run() {
			// Wait until the BLE manager is no longer busy before retrying on the handler. The one
			// in use is read: getBleManager() would make one, or throw once the key is gone.
			while (mBleManager != null && mBleManager.isOperationInProgress()) {
				try {
					Thread.sleep(200L);
				} catch (final InterruptedException ignore) { }
			}
			// Posted to the main looper, and ActionRunnable then requests the synthesis again with
			// a new callback.
			mainThread.post(new ActionRunnable(this));
		}
	}

	/**
	 * Applies only when at least one value differs from what getReadTimeout(20) and
	 * getConnectTimeout(10) return. Both values must then lie between 8 and 60 seconds inclusive.
	 * On success they are stored and passed to mApi. No authentication is needed.
	 */
	public boolean configureNetworkTimeouts(final int connectTimeoutInSeconds, final int readTimeoutInSeconds) {
		/*
		 * Automatically updates the rest API interface with the new configured timeouts
		 */
		if (getSecurityManager().getReadTimeout(20) != readTimeoutInSeconds || getSecurityManager().getConnectTimeout(10) != connectTimeoutInSeconds) { // Only reconfigure if one of the timeouts is different then the current
			// Example: (5, 30) is refused because of the connect value, (15, 61) because of the
			// read value, and (15, 30) is stored when it differs from the current values.
			if (connectTimeoutInSeconds > 60 || connectTimeoutInSeconds < 8) {
				OtaLogger.log(Log.WARN, "CalleBexService", "Connect timeout not in min max value (8<<Value<<60");
				return false;
			} else if (readTimeoutInSeconds > 60 || readTimeoutInSeconds < 8) {
				OtaLogger.log(Log.WARN, "CalleBexService", "Read timeout not in min max value (8<<Value<<60");
				return false;
			} else {
				getSecurityManager().setReadTimeout(readTimeoutInSeconds);
				getSecurityManager().setConnectTimeout(connectTimeoutInSeconds);
				mApi.configureTimeouts(connectTimeoutInSeconds, readTimeoutInSeconds);
				return true;
			}
		} else {
			OtaLogger.log(Log.WARN, "CalleBexService", "Same value referenced for timeouts, no need to initialize again!");
			return false;
		}
	}

	/**
	 * Either id is enough; both are passed to the repository. An unknown key is passed to the
	 * converter as null.
	 */
	public OtaKey getOtaKey(final Long otaId, final String extId) {
		if (!getSecurityManager().isAuthenticated()) {
			throw new CoreException("The SDK is not authenticated.");
		}
		if (otaId == null && extId == null) {
			throw new IllegalArgumentException("otaId or extId should be present");
		}
		return DataConverter.toOtaKey(KeyRepository.findKey(otaId, extId));
	}

    protected boolean cleanTokens(final OtaKey key) {
	    // Returns false for a null key or a key with no stored record. Otherwise the virtual keys
	    // stored for that record's id are removed.
	    if (key != null) {
            final Model model = KeyRepository.findKey(key.getOtaId(), key.getExtId());
            if (model != null) {
                VirtualKeyRemover.removeByKeyId(model.getId());
                return true;
            }
        }
	    return false;
    }

    protected void enablePhoneGpsPosition(final boolean enabled) {
		getSecurityManager().setPhoneGpsEnabled(enabled);
	}

	/**
	 * The Google client's connection callbacks are empty, so a failed or suspended connection is
	 * not reported anywhere by this service.
	 */
	@Override
	public void onConnected(Bundle bundle) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onConnectionSuspended(int i) {

	}


	/**
	 * The foreground call sits in the same try as the manager call, so it is skipped when
	 * getBleManager throws, for example with no current key. Every exception here is swallowed.
	 */
	@Override
	public void onBluetoothOff() {
		try {
			getBleManager().handleBluetoothOff();
			stopKeepServiceAlive();
		} catch (Exception e) {

		}
	}

	/**
	 * Queues a LogTask on the database thread, so logging does not block the caller. synchronized
	 * keeps entries queued in the order of the calls.
	 */
	synchronized final void log(final String location, final String message, final LogSource src, final String op, final String result, final boolean success) {
		databaseExecutor.execute(new LogTask(message, src, result, location, op, success));
	}

    /**
     * At start-up every stored LogAction is marked NEW through DatabaseCallbacks. Any exception is
     * ignored, so a failure here does not stop the service.
     */
    private void resetLogState() {
        databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<LogAction> actions = new Select().from(LogAction.class).execute();
                    if (actions != null && !actions.isEmpty()) {
                        DatabaseCallbacks.updateSyncState(actions, SyncState.NEW);
                    }
                } catch (final Exception ignore) { }
            }
        });
    }

	/**
	 * The event and vehicle data are converted once and handed to every registered NFC listener on
	 * the calling thread.
	 */
	@Override
	public void onNfcAction(final EventValue eventValue, final VehicleSynthesis vehicleSynthesis) {
		final OtaEvent event = EventByteUtil.toEvent(eventValue.getEventByte());
		final OtaVehicleData vehicleData = DataConverter.toVehicleData(vehicleSynthesis);
		for (final NfcEventCallback callback : mNfcEventCallback.values()) {
			if (callback != null) {
				callback.onNfcEvent(event, vehicleData);
			}
		}
		// Saved after the listeners have been told, so an exception from saveSynthesis, such as
		// CoreException when not authenticated, does not keep the event from them.
		saveSynthesis(vehicleSynthesis);
	}

	private int superHashCode() {
		return super.hashCode();
	}

    // ----- INIT ----- //
    // Counters driven by the control flow.
    static int flowState;
    private static final int LOADER_OTA_KEYS_ID = CalleBexService.class.hashCode();
    static int flowStep = 1;
    /**
     * BLE firmware version set next to csmVersion by ConnectCallback and cleared together with it
     * on connect and disconnect.
     */
    private Float bleVersion;
    final DatabaseCallbacks logActionService = new DatabaseCallbacks();
    final ApiKeyDao apiKeyService = new ApiKeyDao();
    final KeyRepository keyService = new KeyRepository();
    final DatabaseMigrator vehicleSynthesisService = new DatabaseMigrator();
    private final LastVehicleSynthesisDao lastVehicleSynthesisService = new LastVehicleSynthesisDao();

    static {
        int state = flowState;
        int mixed = state & ~0x51 | ~state & 0x51;
        int carry = -(-((state & 0x51) << 1));
        int sum = (mixed & carry) + (carry | mixed);
        flowStep = sum % 128;
        if ((sum % 2 == 0 ? 60 : 29) == 60) {
            int trap = 62 / 0;
        }
    }


    /**
     * Static access to the application context stored in onCreate; it returns null before the
     * service has been created.
     */
    public static Context getContext() {
        int state = flowState;
        int next = ((state | 107) << 1) - (state ^ 107);
        flowStep = next % 128;
        int parity = next % 2;

        Context context = mContext;
        int current = flowState;
        int low = current & 0x21;
        int mixed = current ^ 0x21 | low;
        int sum = ((low | mixed) << 1) - (mixed ^ low);
        flowStep = sum % 128;
        if ((sum % 2 == 0 ? 1 : 0) != 1) {
            return context;
        }
        int length = ((Object[]) null).length;
        return context;
    }
}
