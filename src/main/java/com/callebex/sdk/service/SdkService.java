package com.callebex.sdk.service;

import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.api.VehicleKeyApi;
import com.callebex.sdk.core.receiver.BleStateReceiver;
import com.callebex.sdk.core.receiver.NfcEventReceiver;
import com.callebex.sdk.core.receiver.SdkCallback;
import com.callebex.sdk.core.receiver.SdkStateListener;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.keys.ApiKeyDao;
import com.callebex.sdk.database.keys.DatabaseCallbacks;
import com.callebex.sdk.database.keys.DatabaseMigrator;
import com.callebex.sdk.database.keys.KeyRepository;
import com.callebex.sdk.database.keys.LastVehicleSynthesisDao;
import com.callebex.sdk.scan.BleManager;
import com.callebex.sdk.security.SecurityManager;
import com.callebex.sdk.service.ble.callback.BleListener;
import com.callebex.sdk.service.nfc.callback.NfcEventCallback;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * This service interacts with the backend api, the sdk databases and the
 * BLE and NFC features.
 */
public class SdkService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        SdkCallback, SdkStateListener
{

    // ----- INIT ----- //
    // Counters driven by the obfuscated control flow.
    static int flowState;
    /**
     * Context returned by {@link #getContext()}.
     */
    protected static Context mContext;
    /**
     * Class.hashCode is an identity hash, so this id can differ between process runs and is only
     * meaningful within one run.
     */
    private static final int LOADER_OTA_KEYS_ID = SdkService.class.hashCode();
    static int flowStep = 1;
    private final Object locker = new Object();
    /**
     * Registered listeners for BLE events, by id.
     */
    private HashMap<Integer, BleListener> mBleEventCallback = new HashMap<>();

    boolean endingBooking = false;
    Key mUsedKey;
    Float csmVersion;
    private Float bleVersion;
    // --------------------- ACCES TO THREADS
    Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread runs database tasks one at a time, in the order they were submitted.
     */
    Executor databaseExecutor = Executors.newSingleThreadExecutor();
    VehicleKeyApi mApi;
    private HashMap<Integer, NfcEventCallback> mNfcEventCallback = new HashMap<>();
    private boolean isTimeSet = false;
    private GoogleApiClient googleApiClient;

    //----------------------------------- BLE ---------------------------------
    private BleManager mBleManager;
    private SecurityManager mOtaSecurityManager;
    final DatabaseCallbacks logActionService = new DatabaseCallbacks();
    final ApiKeyDao apiKeyService = new ApiKeyDao();
    final KeyRepository keyService = new KeyRepository();
    final DatabaseMigrator vehicleSynthesisService = new DatabaseMigrator();
    private final LastVehicleSynthesisDao lastVehicleSynthesisService = new LastVehicleSynthesisDao();
    //----------------------------------- NFC ---------------------------------
    private NfcEventReceiver nfcReceiver;
    private BleStateReceiver bleStateReceiver;

    static {
        int state = flowState;
        int mixed = state & ~0x51 | ~state & 0x51;
        int carry = -(-((state & 0x51) << 1));
        // The mask steps add up to flowState + 0x51. With flowState at its default 0, this is 81,
        // so flowStep becomes 81 and the odd branch is taken.
        int sum = (mixed & carry) + (carry | mixed);
        flowStep = sum % 128;
        if ((sum % 2 == 0 ? 60 : 29) == 60) {
            int trap = 62 / 0;
        }
    }


    public static Context getContext() {
        int state = flowState;
        // This evaluates to flowState + 107, so flowStep becomes (flowState + 107) % 128, for
        // example 107 when flowState is 0.
        int next = ((state | 107) << 1) - (state ^ 107);
        flowStep = next % 128;
        int parity = next % 2;

        // mContext is read once here, so every return path gives this same value.
        Context context = mContext;
        int current = flowState;
        int low = current & 0x21;
        int mixed = current ^ 0x21 | low;
        // This evaluates to flowState + 33. The context is returned when that sum is odd, for
        // example 33 when flowState is 0.
        int sum = ((low | mixed) << 1) - (mixed ^ low);
        flowStep = sum % 128;
        if ((sum % 2 == 0 ? 1 : 0) != 1) {
            return context;
        }
        int length = ((Object[]) null).length;
        return context;
    }

    enum LogSource {
        CSM, EXTERNAL, INTERNAL
    }

    public abstract static class Task {
        public abstract void execute2();
    }
}
