package com.callebex.sdk.service;

import android.app.Service;
import com.activeandroid.query.Select;
import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.api.VehicleKeyApi;
import com.callebex.sdk.api.request.OtaKeyPayload;
import com.callebex.sdk.core.converter.DataConverter;
import com.callebex.sdk.core.converter.EventByteUtil;
import com.callebex.sdk.core.receiver.NfcEventReceiver;
import com.callebex.sdk.core.receiver.SdkCallback;
import com.callebex.sdk.core.receiver.SdkStateListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.repository.KeyRepository;
import com.callebex.sdk.nfc.NfcDataStore;
import com.callebex.sdk.nfc.exception.NfcException;
import com.callebex.sdk.service.api.callback.CreateKeyCallback;
import com.callebex.sdk.service.core.callback.DataLoader;
import com.callebex.sdk.service.core.exception.CoreException;
import com.callebex.sdk.service.nfc.callback.LastNfcDataCallback;
import com.callebex.sdk.service.nfc.callback.NfcEventCallback;
import com.callebex.sdk.service.nfc.enumerator.NfcError;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.response.OtaKey;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CalleBexService extends Service
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        SdkCallback, SdkStateListener {

    public abstract static class Task {
        public abstract void execute();
    }

    static int opCounter;
    static int flowIndex;

    enum LogSource {
        CSM,
        EXTERNAL,
        INTERNAL
    }

    private static final String TAG = "CalleBexService";

    Executor databaseExecutor = Executors.newSingleThreadExecutor();

    VehicleKeyApi mApi;
    private NfcEventReceiver nfcReceiver;
    Key mUsedKey;
    private HashMap<Integer, NfcEventCallback> mNfcEventCallback = new HashMap<>();


    protected void getLastNfcData(final LastNfcDataCallback callback) {
        // Missing authentication throws to the caller, while NFC problems are reported through
        // callback.onNfcError instead.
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
                synthesisData = new VehicleSynthesis();
                synthesisData.setRawSynthesis(synthesis.getRawSynthesis());
            }
            List<EventValue> events = getLastNfcEvents();
            // A synthesis and at least one event are both required; otherwise NO_OPERATION goes to
            // the callback through the catch below.
            if (synthesisData == null || events == null || events.isEmpty()) {
                throw new NfcException("No NFC operation occurred", NfcError.NO_OPERATION);
            } else if (callback != null) {
                // Only the first stored event is reported, together with the synthesis copied into
                // a VehicleSynthesis for conversion.
                callback.onNfcLastData(EventByteUtil.toEventValue(events.get(0).getEventByte()), DataConverter.toSynthesisData(synthesisData));
            }
        } catch (NfcException nfcException) {
            if (callback != null) {
                callback.onNfcError(nfcException.getError());
            }
        }
    }

    protected boolean registerNfcEvent(int requestCode, NfcEventCallback callback) {
        try {
            if (!isDeviceSupportNfc()) {
                throw new NfcException("Device does not support NFC", NfcError.FEATURE_NOT_AVAILABLE);
            } else if (callback == null) {
                OtaLogger.log(6, TAG, "NfcEventCallback can not be null");
                return false;
            } else {
                // Registering an existing requestCode replaces the earlier callback; it is only
                // logged, not refused.
                if (mNfcEventCallback.get(requestCode) != null) {
                    OtaLogger.log(5, TAG, "register NFC Event on an existing one");
                }
                OtaLogger.log(3, TAG, "register NFC listener with id " + String.valueOf(requestCode));
                mNfcEventCallback.put(requestCode, callback);
                return true;
            }
        } catch (NfcException nfcException) {
            OtaLogger.log(6, TAG, "Cannot register NFC listener because: " + nfcException.getMessage());
            return false;
        }
    }

    protected boolean unregisterNfcEvent(int requestCode) {
        // True exactly when no callback is registered under requestCode, so unknown codes are
        // logged and rejected.
        boolean c = ((mNfcEventCallback.get(requestCode) == null) ? '8' : (char) 0) == '8';
        if (c) {
            OtaLogger.log(6, TAG, "No NFC listener registered with the id " + requestCode);
            return false;
        }

        OtaLogger.log(3, TAG, "Unregister NFC listener with id " + requestCode);
        // Returns true only if remove() found an entry, which the check above makes the normal
        // outcome.
        return (mNfcEventCallback.remove((int) requestCode) == null ? 6 : '8') == '8';
    }

    protected void debugSetAccessDevice(String deviceKey, String deviceName) {
        // Outside debug mode the request is only logged and otherwise ignored.
        if (!OtaLogger.isInDebugMode()) {
            OtaLogger.log(6, TAG, "Not available in release mode, use CalleBexApplication#setDebugMode(boolean) to change this for debugging purposes");
            return;
        }
        OtaLogger.log(5, TAG, "Only available for debugging purposes, do not forget to remove when releasing");
        getSecurityManager().setDebugAccess(deviceKey, deviceName);
    }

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
     * Blocking variant that queries on the calling thread.
     */
    protected List<OtaKey> getLocalKeys() {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        List<Key> localKeys = new Select().from(Key.class).execute();
        return DataConverter.toCalleBex(localKeys);
    }

    protected boolean isAuthenticated() {
        boolean authenticated = getSecurityManager().isAuthenticated();
        return authenticated;
    }

    private List<EventValue> getLastNfcEvents() {
        // Each call builds a fresh NfcDataStore and reads what was last stored for NFC.
        return new NfcDataStore(getApplicationContext()).getLastEvents();
    }

    private Synthesis getLastNfcVehicleData() {
        return new NfcDataStore(getApplicationContext()).getLastSynthesis();
    }

    protected OtaKey getUsedKey() {
        // The current key is loaded once and then cached; later calls ignore repository changes
        // until setUsedKey replaces it.
        if (mUsedKey == null) {
            mUsedKey = KeyRepository.getCurrentKey();
        }
        return DataConverter.toOtaKey(mUsedKey);
    }

    final void setUsedKey(Key usedKey) {
        mUsedKey = usedKey;
        NfcEventReceiver receiver = nfcReceiver;
        // The receiver is updated only when one exists, so it keeps using the same key as this
        // service.
        if (receiver != null) {
            nfcReceiver.setKey(usedKey);
        }
    }

    protected void createKey(final OtaKeyRequest otaKeyRequest, final CreateKeyCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        } else if (otaKeyRequest == null) {
            throw new IllegalArgumentException("OtaKeyRequest object cannot be null");
        } else if (otaKeyRequest.isValid()) {
            mApi.createKey(new OtaKeyPayload(otaKeyRequest), new ResponseCallback<Key>() {
                @Override
                public void onResponse(Key key) {
                    callback.onKeyCreated(DataConverter.toOtaKey(key));
                }
            });
        } else {
            throw new IllegalArgumentException("OtaKeyRequest has missing mandatory fields");
        }
    }
}
