package com.callebex.sdk.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.core.converter.DataConverter;
import com.callebex.sdk.core.receiver.SdkCallback;
import com.callebex.sdk.core.receiver.SdkStateListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LastVehicleSynthesis;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.dao.KeyDao;
import com.callebex.sdk.database.keys.KeyRepository;
import com.callebex.sdk.security.SecurityManager;
import com.callebex.sdk.service.core.callback.DataLoader;
import com.callebex.sdk.service.core.exception.CoreException;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaLastVehicleData;
import com.callebex.sdk.service.object.response.OtaVehicleData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Android service that also receives Google API connection callbacks and SDK callbacks. The
 * security manager is created on first use, and the asynchronous history read runs on a single
 * database thread.
 */
public class CalleBexService2 extends Service
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SdkCallback, SdkStateListener {

    // Counters advanced on every call; their parity selects the branches below.
    static int opCounter;
    static int flowIndex;
    private SecurityManager mOtaSecurityManager;
    /**
     * A single thread runs queued history reads one at a time, in the order they were submitted.
     */
    Executor databaseExecutor = Executors.newSingleThreadExecutor();

    public abstract static class Task {
        public abstract void execute2();
    }

    enum LogSource {
        CSM,
        EXTERNAL,
        INTERNAL
    }

    /**
     * @return the access device token held by the security manager
     */
    protected String getAccessDeviceToken() {
        // The counters stay in 0..127 because each update is taken modulo 128. For example,
        // opCounter 100 gives flowIndex (100 + 57) % 128 = 29.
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
        // When resetValues is true, the SDK values are reset before the token is read, so the
        // token comes from the state after the reset.
        if (resetValues) {
            flowIndex = (opCounter + 57) % 128;
            resetSdkValues();
            opCounter = (flowIndex + 33) % 128;
        }
        String token = getSecurityManager().getAccessToken();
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
        int step = opCounter + 7;
        flowIndex = step % 128;
        boolean authenticated = getSecurityManager().isAuthenticated();
        if (step % 2 == 0) {
            ((CalleBexService2) null).superHashCode();
        }
        // Authentication is checked before the null check. An unauthenticated call with a null key
        // therefore throws CoreException, not IllegalArgumentException.
        if (!authenticated) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (otaKey == null) {
            throw new IllegalArgumentException("OtaKey input object parameter is not supposed to be null");
        }
        // Every failure path below returns an empty list rather than throwing, so the converter is
        // always given a list.
        List list;
        if (otaKey.getOtaId() == null) {
            OtaLogger.log(6, "VehicleSynthesisService", "otaId is null in given object, abort command");
            list = new ArrayList<>();
            opCounter = (flowIndex + 3) % 128;
        } else {
            Key key = KeyRepository.findKeyByOtaId(otaKey.getOtaId().longValue());
            if (key == null) {
                OtaLogger.log(6, "VehicleSynthesisService", "No key found with given parameter, abort command");
                list = new ArrayList<>();
                opCounter = (flowIndex + 125) % 128;
            } else if (key.getVehicle() == null) {
                OtaLogger.log(6, "VehicleSynthesisService", "Vehicle is null in Key object");
                list = new ArrayList<>();
                flowIndex = (opCounter + 75) % 128;
            } else {
                long vehicleId = key.getVehicle().getId().longValue();
                // Newest first, because higher _id means a later insert.
                list = new Select().from(VehicleSynthesis.class).where("Vehicle = ?", Long.valueOf(vehicleId))
                        .orderBy("_id DESC").execute();
                boolean found = false;
                if (list != null) {
                    step = opCounter + 55;
                    flowIndex = step % 128;
                    int size = list.size();
                    if (step % 2 == 0) {
                        ((CalleBexService2) null).superHashCode();
                    }
                    // A null result and an empty result are both replaced by a fresh empty list
                    // and logged at level 5, while a missing key or vehicle is logged at level 6.
                    if (size != 0) {
                        flowIndex = (opCounter + 43) % 128;
                        found = true;
                    }
                }
                if (!found) {
                    OtaLogger.log(5, "VehicleSynthesisService", "No vehicle data history found");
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
    protected int getRemainingTokenAmount(OtaKey otaKey) {
        int step = opCounter + 61;
        flowIndex = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        // A null key returns -1 before any database access. This method does not check
        // authentication, unlike the data getters.
        if (otaKey == null) {
            opCounter = (flowIndex + 15) % 128;
            return -1;
        }
        // The key is looked up by both otaId and extId.
        Model model = KeyDao.findKeyModel(otaKey.getOtaId(), otaKey.getExtId());
        if (model != null) {
            long keyId = model.getId().longValue();
            List virtualKeyList = new Select().from(VirtualKey.class).where("Key = ?", Long.valueOf(keyId)).execute();
            // Zero means the key exists but its virtual keys could not be read, which is kept
            // apart from -1 for an unknown key.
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
        // Unlike the history getter, a missing otaId throws here instead of yielding an empty
        // result.
        if (otaKey.getOtaId() == null) {
            throw new IllegalArgumentException("otaId is null in given object, abort command");
        }
        Key key = KeyRepository.findKeyByOtaId(otaKey.getOtaId().longValue());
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
                OtaLogger.log(5, "LastVehicleSynthesisService", "Last vehicle data not available");
                flowIndex = (opCounter + 25) % 128;
            }
        } else {
            flowIndex = (opCounter + 109) % 128;
            OtaLogger.log(6, "LastVehicleSynthesisService", "No key found with given parameter, abort command");
            opCounter = (flowIndex + 21) % 128;
        }
        // lastVehicleSynthesis is still null when the key, its vehicle or its last synthesis is
        // missing, and that null is passed to the converter.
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
            ((CalleBexService2) null).superHashCode();
        }
        // Only authentication is checked on the calling thread, so CoreException reaches the
        // caller. A null key or a null otaId is handled inside the task on the database thread.
        if (!authenticated) {
            throw new CoreException("The SDK is not authenticated.");
        }
        // The history is read from the database off the calling thread
        databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The synchronous getter runs again on the executor thread and rechecks
                // authentication there. dataLoader is called on that thread, and any exception
                // thrown there never reaches the original caller.
                dataLoader.onDataLoaded(getVehicleDataHistory(otaKey));
            }
        });
        step = opCounter + 109;
        flowIndex = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Creates the security manager on first call and returns the same instance afterwards.
     */
    private SecurityManager getSecurityManager() {
        int step = opCounter + 71;
        flowIndex = step % 128;
        SecurityManager current = this.mOtaSecurityManager;
        if (step % 2 == 0) {
            ((CalleBexService2) null).superHashCode();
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
        int step = flowIndex + 79;
        opCounter = step % 128;
        boolean tooOld = step % 2 != 0 ? Build.VERSION.SDK_INT < 108 : Build.VERSION.SDK_INT < 18;
        // BLE needs API level 18 or higher and the bluetooth_le system feature. Either one missing
        // returns false.
        if (tooOld || !getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            opCounter = (flowIndex + 91) % 128;
            return false;
        }
        step = flowIndex + 33;
        opCounter = step % 128;
        return step % 2 == 0;
    }

    @TargetApi(19)
    public boolean isDeviceSupportNfc() {
        int step = flowIndex + 71;
        opCounter = step % 128;
        // A null default adapter means the device has no NFC hardware. Whether NFC is switched on
        // is not checked, so true only reports that the hardware is present.
        NfcAdapter adapter = ((NfcManager) getSystemService("nfc")).getDefaultAdapter();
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
}
