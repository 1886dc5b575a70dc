/*
 * Runs BleManager against a VehicleStub installed through VehicleLink and a KeyBackendStub started
 * per test. setUp authenticates a device, creates a 12-token key through VehicleKeyApi, stores it
 * as a Key, and builds the manager with a Recorder as its callback. Each test calls the manager,
 * runs the Robolectric main looper with idle or idleFor so that queued callbacks and timeouts
 * fire, then checks the ordered lines the Recorder wrote down. Because act takes a token per
 * action, token counts follow the actions performed.
 */
package com.callebex.sdk.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.activeandroid.ActiveAndroid;
import com.callebex.sdk.api.ApiResponseCallback;
import com.callebex.sdk.api.VehicleKeyApi;
import com.callebex.sdk.api.model.ApiOtaKey;
import com.callebex.sdk.api.request.OtaKeyPayload;
import com.callebex.sdk.api.request.OtaSessionPayload;
import com.callebex.sdk.core.converter.DataConverter;
import com.callebex.sdk.core.converter.EventByteUtil;
import com.callebex.sdk.core.receiver.BleStateReceiver;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.RtcTime;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.keys.KeyRepository;
import com.callebex.sdk.scan.callback.ApiResponseListener;
import com.callebex.sdk.scan.callback.BleDisconnectListener;
import com.callebex.sdk.scan.callback.BleEventListener;
import com.callebex.sdk.scan.callback.BleLinkListener;
import com.callebex.sdk.scan.callback.BleScanListener;
import com.callebex.sdk.scan.callback.ConnectResultListener;
import com.callebex.sdk.scan.callback.RssiCallback;
import com.callebex.sdk.scan.callback.RtcTimeCallback;
import com.callebex.sdk.scan.listener.VehicleActionListener;
import com.callebex.sdk.security.SecurityManager;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import keybackend.KeyBackendStub;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import vehicle.VehicleLink;
import vehicle.VehicleStub;

/**
 * BleManager with the stand-in vehicle, its key's tokens issued by the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One Recorder serves as every listener; tests check its lines through expect.
     */
    private final Recorder recorder = new Recorder();
    private KeyBackendStub backend;
    private VehicleKeyApi api;
    private VehicleStub vehicle;
    private Key key;
    private BleManager manager;

    @Before
    public void setUp() throws IOException {
        // The database must be open before the key is stored below.
        ActiveAndroid.initialize(context, false);
        SecurityManager security = new SecurityManager(context);
        // The backend takes the app id, API key and authentication key from the same
        // SecurityManager the SDK reads, so both sides share them.
        backend = new KeyBackendStub(security.getAppId(), security.getApiKey(), security.getAuthenticationKey());
        backend.addAccessDevice("device-token");
        long vehicleId = backend.addVehicle("VIN0001", "Demo", "City car", "AB-123-CD", "CAR-0001", "00:11:22:33:44:55");
        // The URL that start returns goes into the callebex.url system property, which tearDown
        // clears.
        System.setProperty("callebex.url", backend.start(0));
        // timeOffset is static, so it is reset here or a value left by another test would carry
        // over.
        VehicleKeyApi.timeOffset = 0;
        api = new VehicleKeyApi(context, Url.QA);
        // Authenticates with the access device registered above; call waits until the backend
        // answers.
        this.<Void>call(cb -> api.authenticate(new OtaSessionPayload(
                new OtaSessionRequest.AccessDeviceBuilder("device-token").create()), cb));
        // Creates a key on the new vehicle, enabled now, with 12 tokens; after four actions the
        // action test expects 8.
        ApiOtaKey created = call(cb -> api.createKey(new Gson().fromJson(
                "{\"vehicleId\":" + vehicleId + ",\"enableNow\":true,\"tokenNbr\":12}", OtaKeyPayload.class), cb));
        Key.insertKey(DataConverter.toOtaKey(created));
        key = Key.getKey(created.getOtaId());

        // The vehicle is built with the backend, name, address and VIN registered above, and
        // install makes it the vehicle the manager reaches.
        vehicle = new VehicleStub(backend, "CAR-0001", "00:11:22:33:44:55", "VIN0001");
        VehicleLink.install(vehicle);
        manager = new BleManager(context, key, null);
        manager.addCallback(recorder);
    }

    @After
    public void tearDown() {
        // Stops the backend so the next test can start its own.
        backend.stop();
        System.clearProperty("callebex.url");
    }

    @Test
    public void connectsToTheKeysVehicleReadsItsVersionsAndDisconnects() {
        // The first connect reports CONNECTING, then CONNECTED, then onConnected with RSSI -60.
        manager.connect(recorder);
        idle();
        recorder.expect("state CONNECTING<-DISCONNECTED", "state CONNECTED<-CONNECTING", "connected -60");
        assertEquals(BluetoothState.CONNECTED, manager.getBluetoothState());

        // A second connect while connected reports ALREADY_CONNECTED before the queued version
        // read answers 12.5 and 2.0.
        manager.connect(recorder);
        manager.readVersions(recorder);
        idle();
        recorder.expect("connection error ALREADY_CONNECTED", "versions 12.5 2.0");

        manager.disconnect(recorder);
        idle();
        recorder.expect("state DISCONNECTING<-CONNECTED", "state DISCONNECTED<-DISCONNECTING", "disconnected");
        // Disconnecting when already disconnected reports NOT_CONNECTED without a looper run, so
        // the refusal is synchronous.
        manager.disconnect(recorder);
        recorder.expect("error NOT_CONNECTED");
    }

    @Test
    public void unlockLockAndEngineChangeTheVehicleEachWithATokenAndFreshData() {
        // Each action gives performed, the vehicle's event, then fresh data showing the change.
        // Four actions take 4 of the 12 tokens, leaving 8.
        connect();
        act(VehicleAction.UNLOCK_DOORS);
        recorder.expect("performed UNLOCK_DOORS", "event UNLOCK_DOORS OK", "data locked=false engine=false");
        assertFalse(vehicle.doorsLocked);
        act(VehicleAction.ENABLE_ENGINE);
        recorder.expect("performed ENABLE_ENGINE", "event ENGINE_START OK", "data locked=false engine=true");
        assertTrue(vehicle.engineRunning);
        act(VehicleAction.DISABLE_ENGINE);
        recorder.expect("performed DISABLE_ENGINE", "event ENGINE_STOP OK", "data locked=false engine=false");
        act(VehicleAction.LOCK_DOORS);
        recorder.expect("performed LOCK_DOORS", "event LOCK_DOORS OK", "data locked=true engine=false");
        assertTrue(vehicle.doorsLocked);
        assertEquals(8, DataConverter.toOtaKey(key).getRemainingTokens());
    }

    @Test
    public void eachUnnamedActionIsCarriedOut() {
        connect();
        // The unnamed actions produce no event line, only performed and data, and leave the doors
        // locked and the engine off.
        for (VehicleAction action : Arrays.asList(VehicleAction.UNNAMED_ACTION_ONE, VehicleAction.UNNAMED_ACTION_TWO,
                VehicleAction.UNNAMED_ACTION_THREE, VehicleAction.UNNAMED_ACTION_FOUR, VehicleAction.UNNAMED_ACTION_FIVE,
                VehicleAction.UNNAMED_ACTION_SIX)) {
            act(action);
            recorder.expect("performed " + action, "data locked=true engine=false");
        }
    }

    @Test
    public void readsVehicleDataAndRssi() {
        connect();
        // The in-progress flag is set as soon as the request is sent and cleared once the data
        // arrives during idle.
        manager.requestVehicleData(key, true, "session", recorder);
        assertTrue(manager.isOperationInProgress());
        idle();
        recorder.expect("data locked=true engine=false");
        assertFalse(manager.isOperationInProgress());
        // Current mileage reads 12345.5.
        assertEquals(12345.5f, recorder.synthesis.getVehicleData().getMileageCurrent(), 0.01f);

        vehicle.rssi = -71;
        // RSSI is read repeatedly while the looper runs: over 1.5 s two reads arrive, with time
        // left 9 then 8, and none arrive during the 5 s after stopRssiRead.
        manager.readRssi(recorder);
        idleFor(Duration.ofMillis(1500));
        manager.stopRssiRead();
        idleFor(Duration.ofSeconds(5));
        recorder.expect("rssi -71 9", "rssi -71 8");
    }

    @Test
    public void aNotConnectedVehicleAUsedUpOrMissingTokenAndASilentVehicleGiveTheirErrors() {
        // Before connecting, an action and a data request both report NOT_CONNECTED at once; the
        // action call still uses up one token.
        manager.executeVehicleAction(true, "session", VehicleAction.UNLOCK_DOORS, key, KeyRepository.getVirtualKey(key, true), recorder);
        manager.requestVehicleData(key, true, "session", recorder);
        recorder.expect("error NOT_CONNECTED", "error NOT_CONNECTED");

        connect();
        // A null token is refused with TOKENS_EMPTY without a looper run.
        manager.executeVehicleAction(true, "session", VehicleAction.UNLOCK_DOORS, key, null, recorder);
        recorder.expect("error TOKENS_EMPTY");
        // A token already used up
        act(VehicleAction.UNLOCK_DOORS);
        recorder.clear();
        // recorder.token still holds the token the previous act used; sending it again gives
        // KEY_INVALID.
        manager.executeVehicleAction(true, "session", VehicleAction.LOCK_DOORS, key, recorder.token, recorder);
        idle();
        recorder.expect("error KEY_INVALID");

        // With the vehicle not answering, the action started by act stays pending. A second action
        // is refused with OPERATION_IN_PROGRESS, and after ACTION_TIME_OUT_MS the pending one
        // reports TIME_OUT_ACTION.
        vehicle.answering = false;
        act(VehicleAction.LOCK_DOORS);
        manager.executeVehicleAction(true, "session", VehicleAction.LOCK_DOORS, key, KeyRepository.getVirtualKey(key, true), recorder);
        recorder.expect("error OPERATION_IN_PROGRESS");
        idleFor(Duration.ofMillis(BleManager.ACTION_TIME_OUT_MS));
        recorder.expect("error TIME_OUT_ACTION");
        // A data request to the silent vehicle times out within 3 s.
        manager.requestVehicleData(key, true, "session", recorder);
        idleFor(Duration.ofSeconds(3));
        recorder.expect("error TIME_OUT_VEHICLE_DATA");
        // The earlier unlock went through and neither later lock did, so the doors remain
        // unlocked.
        assertFalse(vehicle.doorsLocked);
    }

    @Test
    public void bluetoothTurnedOffEndsTheLinkAndStopsConnections() {
        connect();
        vehicle.answering = false;
        act(VehicleAction.UNLOCK_DOORS);
        // Turns off the shadow adapter and delivers the STATE_OFF broadcast directly to a
        // BleStateReceiver wired to handleBluetoothOff.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        new BleStateReceiver(manager::handleBluetoothOff).onReceive(context,
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // The pending unlock fails with BLE_NOT_AVAILABLE and the link drops to DISCONNECTED.
        // Afterwards, connect and scan both refuse with the same error without a looper run.
        recorder.expect("error BLE_NOT_AVAILABLE", "state DISCONNECTED<-CONNECTED");
        manager.connect(recorder);
        manager.startScan(recorder);
        recorder.expect("connection error BLE_NOT_AVAILABLE", "error BLE_NOT_AVAILABLE");
    }

    @Test
    public void noTimeSetStartsTheRtcSetUpWithTheBackendsEncryptedTime() {
        // With the vehicle's clock unset, an unlock gives NO_TIME_SET and the doors stay locked.
        vehicle.clockSet = false;
        connect();
        act(VehicleAction.UNLOCK_DOORS);
        recorder.expect("error NO_TIME_SET");
        assertTrue(vehicle.doorsLocked);

        // Registering the RTC callback reads the vehicle's time state: action 1, time not set.
        manager.registerRtcTimeCallback(recorder);
        idle();
        recorder.expect("time revoked 1 false");
        // The random from that reading goes to the backend's syncRtcTime, and its answer is passed
        // unchanged to setRtcTime.
        String time = call(cb -> api.syncRtcTime(key.getVehicle().getOtaId(), recorder.rtcTime.getRandom(), cb));
        manager.setRtcTime(time, recorder);
        idle();
        recorder.expect("time set");
        assertTrue(vehicle.clockSet);

        // Once the time is set, the same unlock succeeds.
        act(VehicleAction.UNLOCK_DOORS);
        recorder.expect("performed UNLOCK_DOORS", "event UNLOCK_DOORS OK", "data locked=false engine=false");
    }

    @Test
    public void scanFindsTheVehicle() {
        // Scans for the key's vehicle, which advertises as CAR-0001.
        manager.startScan(recorder);
        idle();
        recorder.expect("found");
    }

    @Test
    public void aMatchEndsTheScanOnceAndATemperatureThatIsNoDecimalReadsAsZero() throws Exception {
        final List<String> heard = new ArrayList<>();
        // ScanImpl is driven directly, with a callback that records each event by name, and a
        // found event together with its temperature.
        ScanImpl scan = new ScanImpl(new ScanController.ScanCallback() {
            @Override
            public void onDeviceFound(BluetoothDevice device, int rssi, byte advertisedByte, float temperature) {
                heard.add("found " + temperature);
            }

            @Override
            public void onCycleFailed(int errorCode) {
                heard.add("failed");
            }

            @Override
            public void onCycleCompleted() {
                heard.add("completed");
            }

            @Override
            public void onUnlimitedCycleEnded() {
                heard.add("ended");
            }
        });
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(vehicle.address);
        // Another vehicle's name (CAR-0002), its temperature bytes 0A02.5000
        byte[] record = vehicle.advertisement(device).getScanRecord().getBytes().clone();
        record[25] = 0x0A;
        record[record.length - 1] = '2';
        // ScanRecord.parseFromBytes is not public, so it is reached by reflection to turn the
        // edited bytes back into a ScanRecord.
        Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
        parse.setAccessible(true);
        ScanResult result = new ScanResult(device, (ScanRecord) parse.invoke(null, (Object) record), -60, 0);

        // Scans for CAR-0002, the name in the edited record; false is passed as given, and the
        // call reports true.
        assertTrue(scan.startScan("CAR-0002", false));
        // The same result arrives twice in a batch and once more alone, yet only one found is
        // heard, after ended. Only the first match counts, and its temperature reads 0.0.
        scan.onBatchScanResults(Arrays.asList(result, result));
        scan.onScanResult(1, result);
        assertEquals(Arrays.asList("ended", "found 0.0"), heard);
    }

    /**
     * Connects, then clears the connection lines so the test's expectations start empty.
     */
    private void connect() {
        manager.connect(recorder);
        idle();
        recorder.clear();
    }

    /**
     * As the service does: one token used up per action.
     */
    private void act(VehicleAction action) {
        // The token is kept in the recorder so a test can send a used-up one again.
        recorder.token = KeyRepository.getVirtualKey(key, true);
        manager.executeVehicleAction(true, "session", action, key, recorder.token, recorder);
        idle();
    }

    private static void idle() {
        // Runs the tasks due now on the paused Robolectric main looper; delayed tasks wait for
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Sends a backend request and runs the main looper until its answer.
     */
    private <T> T call(java.util.function.Consumer<ApiResponseCallback<T>> request) {
        // Single-element arrays let the anonymous callback hand its result back to this method.
        final Object[] result = new Object[1];
        final boolean[] done = {false};
        request.accept(new ApiResponseCallback<T>() {
            @Override
            public void onSuccess(T value) {
                result[0] = value;
                done[0] = true;
            }

            @Override
            public void onError(HttpStatus status, ApiCode code) {
                // Any backend error fails the test at once.
                throw new AssertionError(status + " " + code);
            }
        });
        // Polls for up to 20 s, running the main looper between 5 ms sleeps so the backend's
        // answer can be delivered.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done[0] && System.currentTimeMillis() < deadline) {
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails if the 20 s passed without an answer.
        assertTrue("no answer", done[0]);
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /**
     * Every listener of BleManager, writing down what it hears.
     */
    private static final class Recorder implements ConnectResultListener, BleLinkListener, BleDisconnectListener,
            BleEventListener, VehicleActionListener, RssiCallback, RtcTimeCallback, ApiResponseListener, BleScanListener {
        /**
         * Each callback appends one line; expect compares the whole list in order and then clears
         * it, so each expect covers only lines heard since the previous one.
         */
        final List<String> heard = new ArrayList<>();
        /**
         * The last token act took, the last vehicle data and the last RTC reading, kept for later
         * steps of a test.
         */
        com.callebex.sdk.database.VirtualKey token;
        VehicleSynthesis synthesis;
        RtcTime rtcTime;

        void expect(String... expected) {
            assertEquals(Arrays.asList(expected), heard);
            heard.clear();
        }

        void clear() {
            heard.clear();
        }

        @Override
        public void onConnected(int rssi) {
            heard.add("connected " + rssi);
        }

        @Override
        public void onConnectionError(int rssi, BleError error) {
            heard.add("connection error " + error);
        }

        @Override
        public void onVersions(Float csmVersion, Float bleVersion) {
            heard.add("versions " + csmVersion + " " + bleVersion);
        }

        @Override
        public void onDisconnected() {
            heard.add("disconnected");
        }

        @Override
        public void onEvent(EventValue eventValue) {
            // Shows the operation and state decoded from the event byte, as in "event UNLOCK_DOORS
            // OK".
            heard.add("event " + EventByteUtil.toOperation(eventValue.getEventByte()) + " "
                    + EventByteUtil.toState(eventValue.getEventByte()));
        }

        @Override
        public void onBluetoothStateChanged(BluetoothState newState, BluetoothState oldState) {
            heard.add("state " + newState + "<-" + oldState);
        }

        @Override
        public void onActionPerformed(VehicleAction action) {
            heard.add("performed " + action);
        }

        @Override
        public void onVehicleData(VehicleSynthesis vehicleSynthesis) {
            synthesis = vehicleSynthesis;
            // Keeps the synthesis for later checks, such as mileage, and writes only the doors and
            // engine flags.
            heard.add("data locked=" + vehicleSynthesis.getVehicleData().isDoorsLocked()
                    + " engine=" + vehicleSynthesis.getVehicleData().isEngineRunning());
        }

        @Override
        public void onRssiRead(int rssi, int timeLeft) {
            heard.add("rssi " + rssi + " " + timeLeft);
        }

        @Override
        public void onTimeRevoked(RtcTime rtcTime) {
            this.rtcTime = rtcTime;
            // Keeps the reading, whose random is sent to syncRtcTime.
            heard.add("time revoked " + rtcTime.getAction() + " " + rtcTime.isTimeSet());
        }

        @Override
        public void onRtcConfigured() {
            heard.add("rtc configured");
        }

        @Override
        public void onTimeSet() {
            heard.add("time set");
        }

        @Override
        public void onDeviceFound() {
            heard.add("found");
        }

        @Override
        public void onBleError(BleError error) {
            heard.add("error " + error);
        }
    }
}
