/*
 * Drives CalleBexService, built and created through Robolectric's ServiceController, against a
 * KeyBackendStub whose URL is put in the callebex.url system property before each test. Every
 * callback of the service lands in one Recorder, which turns each call into an entry of the shared
 * list got: a string for events, and the received object otherwise. Tests take entries with next
 * (the oldest one) or expect (a set, in any order). Both pump the main looper until the entries
 * arrive or twenty seconds pass. Each test reaches a signed-in state through signIn or
 * useEnabledKey, and useEnabledKey also leaves the service switched to an enabled key.
 */
package com.callebex.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.callebex.sdk.api.VehicleKeyApi;
import com.callebex.sdk.core.util.BytesFormatter;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.Vehicle;
import com.callebex.sdk.nfc.service.NfcHceService;
import com.callebex.sdk.security.SecurityManager;
import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.callback.CreateKeyCallback;
import com.callebex.sdk.service.api.callback.EnableKeyCallback;
import com.callebex.sdk.service.api.callback.GenerateTokensCallback;
import com.callebex.sdk.service.api.callback.GetKeyCallback;
import com.callebex.sdk.service.api.callback.GetKeysCallback;
import com.callebex.sdk.service.api.callback.GetVehiclesCallback;
import com.callebex.sdk.service.api.callback.UpdateKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.ble.callback.BleConnectionCallback;
import com.callebex.sdk.service.ble.callback.BleListener;
import com.callebex.sdk.service.ble.callback.BleReadRssiCallback;
import com.callebex.sdk.service.ble.callback.BleScanCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionFiveCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionFourCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionOneCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionSixCallback;
import com.callebex.sdk.service.ble.callback.BleVehicleDataCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionThreeCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionTwoCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.core.exception.CoreException;
import com.callebex.sdk.service.nfc.callback.LastNfcDataCallback;
import com.callebex.sdk.service.nfc.callback.NfcEventCallback;
import com.callebex.sdk.service.nfc.enumerator.NfcError;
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
import com.callebex.sdk.service.object.response.OtaVehicleArrayResponse;
import com.callebex.sdk.service.object.response.OtaVehicleData;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import keybackend.KeyBackendStub;
import vehicle.VehicleLink;
import vehicle.VehicleStub;

/**
 * The service's jobs, each through the service as Android starts it, against the stand-in key
 * backend and the stand-in vehicle.
 */
@RunWith(RobolectricTestRunner.class)
public class CalleBexServiceTest {

    /**
     * Recreated in start for each test from the app id, API key and authentication key that a
     * fresh SecurityManager reports, with one access device and one vehicle registered.
     */
    private KeyBackendStub backend;
    /**
     * Id the backend gave the single vehicle added in start; keys are created for it and the
     * vehicle list is checked against it.
     */
    private long vehicleId;
    /**
     * Kept so stop can destroy the service that start created.
     */
    private ServiceController<CalleBexService> controller;
    private CalleBexService service;
    /**
     * What the callbacks received, in order.
     */
    private final List<Object> got = Collections.synchronizedList(new ArrayList<>());
    /**
     * One Recorder is passed as every callback argument; got is a synchronized list because next
     * and expect read it while the service may still be adding entries.
     */
    private final Recorder recorder = new Recorder();

    /**
     * Registers the access device token that signIn uses and the vehicle whose VIN, plate, BLE
     * name and address later tests look for, then points the service at the backend before
     * creating it.
     */
    @Before
    public void start() throws IOException {
        SecurityManager security = new SecurityManager(RuntimeEnvironment.getApplication());
        backend = new KeyBackendStub(security.getAppId(), security.getApiKey(), security.getAuthenticationKey());
        backend.addAccessDevice("device-token");
        vehicleId = backend.addVehicle("VIN0001", "Demo", "City car", "AB-123-CD", "CALLEBEX-0001", "00:11:22:33:44:55");
        // start(0) returns the backend's base URL, and the service takes it from this system
        // property.
        System.setProperty("callebex.url", backend.start(0));
        // timeOffset is static on VehicleKeyApi, so it is reset here to keep one test's value from
        // carrying into the next.
        VehicleKeyApi.timeOffset = 0;
        controller = Robolectric.buildService(CalleBexService.class).create();
        service = controller.get();
    }

    /**
     * Undoes start: destroys the service, stops the backend and clears both URL properties,
     * including the sandbox one a test sets, so neither leaks into the next test.
     */
    @After
    public void stop() {
        controller.destroy();
        backend.stop();
        System.clearProperty("callebex.url");
        System.clearProperty("callebex.url.sandbox");
    }

    @Test
    public void anotherEnvironmentWipesTheDataAndPointsTheApiAnew() {
        VehicleKeyApi production = service.mApi;
        // Configuring the environment already in use keeps the same VehicleKeyApi instance.
        service.configureEnvironment(Url.PRODUCTION);
        assertSame(production, service.mApi);

        useEnabledKey();
        // The sandbox environment takes its URL from callebex.url.sandbox, set here to an address
        // other than the backend's, so the later openSession ends in onApiError with
        // ApiCode.UNKNOWN_ERROR.
        System.setProperty("callebex.url.sandbox", "http://localhost:1/");
        // Switching to another environment signs out, drops the used key and builds a new
        // VehicleKeyApi; a repeated SANDBOX call then keeps that new instance.
        service.configureEnvironment(Url.SANDBOX);
        assertFalse(service.isAuthenticated());
        assertNull(service.getUsedKey());
        VehicleKeyApi sandbox = service.mApi;
        service.configureEnvironment(Url.SANDBOX);
        assertSame(sandbox, service.mApi);
        service.openSession(new OtaSessionRequest.AccessDeviceBuilder("device-token").create(), recorder);
        assertEquals(ApiCode.UNKNOWN_ERROR, next());

        // After the switch to QA, signing in works again, and the empty local key list shows that
        // the key stored before was wiped.
        service.configureEnvironment(Url.QA);
        signIn();
        assertTrue(service.getLocalKeys().isEmpty());
    }

    @Test
    public void closingTheSessionMakesANewAccessDeviceToken() {
        String token = service.getAccessDeviceToken();
        signIn();
        service.closeSession();
        assertFalse(service.isAuthenticated());
        assertNotEquals(token, service.getAccessDeviceToken());
    }

    @Test
    public void callsBeforeSignInAndNullRequestsThrow() {
        OtaKeyRequest request = new OtaKeyRequest.GetKeyBuilder().setOtaId(1L).create();
        assertThrows(CoreException.class, () -> service.getKey(request, recorder));
        assertThrows(CoreException.class, () -> service.getLocalKeys());
        assertThrows(IllegalArgumentException.class, () -> service.openSession(null, recorder));

        // Once signed in, several requests are refused with IllegalArgumentException: a null
        // request, an enable request built by GetKeyBuilder with nothing set, a creation with no
        // extId, and update and token requests whose key id is null. The same creation with an
        // extId and no dates succeeds in a later test. switchToKey(null) throws
        // NullPointerException instead.
        signIn();
        assertThrows(IllegalArgumentException.class, () -> service.getKey(null, recorder));
        assertThrows(IllegalArgumentException.class, () -> service.enableKey(new OtaKeyRequest.GetKeyBuilder().create(), recorder));
        assertThrows(IllegalArgumentException.class, () -> service.createKey(
                new OtaKeyRequest.CreateKeyBuilder().setVehicleId(vehicleId).setTokenNbr(1).create(), recorder));
        assertThrows(IllegalArgumentException.class, () -> service.updateKey(
                new OtaKeyRequest.UpdateKeyBuilder(null).setSingleShotSecurity(true).create(), recorder));
        assertThrows(IllegalArgumentException.class, () -> service.generateVirtualKeys(
                new OtaKeyRequest.GenerateTokensBuilder(null).setTokenNbr(2).create(), recorder));
        assertThrows(NullPointerException.class, () -> service.switchToKey(null, recorder));
    }

    @Test
    public void aKeyIsCreatedFetchedEnabledSwitchedToUpdatedAndEnded() {
        OtaKey enabled = useEnabledKey();
        long id = enabled.getOtaId();
        // The key was created with 12 tokens in useEnabledKey, and none has been used yet.
        assertEquals(12, service.getRemainingTokenAmount(enabled));

        service.getKey(new OtaKeyRequest.GetKeyBuilder().setExtId("booking-1").create(), recorder);
        assertEquals(Long.valueOf(id), this.<OtaKey>next().getOtaId());
        // Generating 2 more virtual keys raises the remaining count from 12 to 14.
        service.generateVirtualKeys(new OtaKeyRequest.GenerateTokensBuilder(id).setTokenNbr(2).create(), recorder);
        assertEquals(14, this.<OtaGeneratedTokenResponse>next().getKey().getRemainingTokens());
        // Changing the extId to booking-2 makes the same key findable by the new extId, as the
        // next getKey shows.
        service.updateKey(new OtaKeyRequest.UpdateKeyBuilder(id).setExtId("booking-2").create(), recorder);
        assertTrue(this.<OtaBooleanStringResponse>next().isSuccess());
        service.getKey(new OtaKeyRequest.GetKeyBuilder().setExtId("booking-2").create(), recorder);
        assertEquals(Long.valueOf(id), this.<OtaKey>next().getOtaId());
        service.getKeys(recorder);
        assertEquals(Long.valueOf(id), this.<OtaOtaKeyResponseArray>next().getKeys().get(0).getOtaId());
        service.getVehicles(new OtaVehicleRequest(0, 10), recorder);
        OtaVehicleArrayResponse vehicles = next();
        assertEquals("VIN0001", vehicles.getVehicles().get(0).getVin());
        // The vehicle list marks the key's vehicle, the only one registered, as used.
        assertEquals(Collections.singletonList(vehicleId), vehicles.getUsedVehicleIds());
        // The callback overload of getLocalKeys hands its list straight to got, so next returns
        // the list itself.
        service.getLocalKeys(got::add);
        assertEquals(Long.valueOf(id), this.<List<OtaKey>>next().get(0).getOtaId());
    }

    @Test
    public void theVehicleIsScannedForConnectedAndItsOtherActionsRssiAndDataWork() {
        // Robolectric's shadow package manager is told the device supports BLE.
        shadowOf(service.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        VehicleStub vehicle = new VehicleStub(backend, "CALLEBEX-0001", "00:11:22:33:44:55", "VIN0001");
        // The VehicleStub carries the BLE name, address and VIN of the vehicle added in start and
        // is installed through VehicleLink before the key is set up.
        VehicleLink.install(vehicle);
        OtaKey key = useEnabledKey();
        assertTrue(service.registerBleEvents(1, recorder));

        // The scan reports onDeviceFound. The connection reports two onBluetoothStateChanged
        // steps, DISCONNECTED to CONNECTING to CONNECTED, and then onConnected; expect matches
        // these in any order.
        service.scan(recorder);
        expect("found");
        service.stopScanning();
        service.connect(recorder);
        expect("state CONNECTING<-DISCONNECTED", "state CONNECTED<-CONNECTING", "connected");
        assertTrue(service.isConnectedToVehicle());
        // Once connected, the service has posted a foreground notification that Robolectric
        // recorded.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        service.readRssi(recorder);
        expect("rssi -60");
        service.stopReadRssi();

        // Each of the first five actions ends in onSuccess with its VehicleAction and the
        // vehicle's plate. The sixth has its own callback, which reports true, the same value
        // passed to it here.
        service.unnamedActionOne(false, recorder);
        expect("UNNAMED_ACTION_ONE AB-123-CD");
        service.unnamedActionTwo(false, recorder);
        expect("UNNAMED_ACTION_TWO AB-123-CD");
        service.unnamedActionThree(false, recorder);
        expect("UNNAMED_ACTION_THREE AB-123-CD");
        service.unnamedActionFour(false, recorder);
        expect("UNNAMED_ACTION_FOUR AB-123-CD");
        service.unnamedActionFive(false, recorder);
        expect("UNNAMED_ACTION_FIVE AB-123-CD");
        service.unnamedActionSix(true, recorder);
        expect("UNNAMED_ACTION_SIX true");
        // The key started with 12 tokens and 6 remain after the six actions, so the test expects
        // one token per action and none for the scan, the connection or the RSSI read.
        assertEquals(6, service.getRemainingTokenAmount(key));
        service.getVehicleData(recorder);
        expect("data engine=false");

        // The data read above is stored: the key's history is not empty, and the last data, taken
        // for the key or with no argument, carries the VehicleStub's mileage exactly (delta 0).
        assertFalse(service.getVehicleDataHistory(key).isEmpty());
        OtaLastVehicleData last = service.getLastVehicleData(key);
        assertEquals(vehicle.mileage, last.getMileage(), 0);
        assertEquals(vehicle.mileage, service.getLastVehicleData().getMileage(), 0);

        // Broadcasting that Bluetooth is off makes the service drop the connection and report
        // DISCONNECTED.
        service.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.STATE_OFF));
        expect("state DISCONNECTED<-CONNECTED");
        assertEquals(BluetoothState.DISCONNECTED, service.getBluetoothState());
    }

    @Test
    public void anNfcEventFromTheCardReachesTheRegisteredListenerAndStaysAsLastNfcData() {
        shadowOf(service.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        OtaKey key = useEnabledKey();
        // 7 is the id the listener is registered under. Unregistering by it succeeds once, and a
        // second call returns false because nothing is left under that id.
        assertTrue(service.registerNfcEvent(7, recorder));
        // The HCE service is built on its own, and the APDUs go straight to processCommandApdu as
        // a reader would send them.
        NfcHceService card = Robolectric.buildService(NfcHceService.class).create().get();
        // The reader writes a synthesis (engine running) and a LOCK_DOORS OK event, then notifies
        for (String apdu : new String[]{"000800000F5F0000004479C0000A014148000000", "000A000003110007", "000D000000"}) {
            // Each APDU must be answered with the ISO 7816 success status word 9000.
            assertEquals("9000", BytesFormatter.format(card.processCommandApdu(BytesFormatter.fromHexString(apdu), null)));
        }
        // The event reaches the registered listener, and exactly one entry is added to the key's
        // history.
        expect("nfc LOCK_DOORS OK engine=true");
        assertEquals(1, service.getVehicleDataHistory(key).size());

        // The same event and data are kept and returned later by getLastNfcData.
        service.getLastNfcData(recorder);
        expect("last nfc LOCK_DOORS OK engine=true");
        assertTrue(service.unregisterNfcEvent(7));
        assertFalse(service.unregisterNfcEvent(7));
    }

    @Test
    public void aKeyWithoutVirtualKeysGetsTokensEmptyForRssiAndData() {
        shadowOf(service.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        signIn();
        // No setTokenNbr here, so the key has no virtual keys. It is switched to without being
        // enabled, and next discards its switch callback.
        service.createKey(new OtaKeyRequest.CreateKeyBuilder().setVehicleId(vehicleId).setExtId("booking-1").create(), recorder);
        service.switchToKey(next(), recorder);
        next();
        assertFalse(service.isOperationInProgress());
        // With no tokens, reading RSSI and reading vehicle data both fail with
        // BleError.TOKENS_EMPTY.
        service.readRssi(recorder);
        assertEquals(BleError.TOKENS_EMPTY, next());
        service.getVehicleData(recorder);
        assertEquals(BleError.TOKENS_EMPTY, next());
    }

    @Test
    public void eachSwitchReportsTheKeyItSwitchedTo() throws InterruptedException {
        OtaKey first = useEnabledKey();
        service.createKey(new OtaKeyRequest.CreateKeyBuilder().setVehicleId(vehicleId).setExtId("booking-2").create(), recorder);
        // next consumes onKeyCreated here; the first key's switch callback was already taken in
        // useEnabledKey.
        OtaKey second = next();
        service.switchToKey(second, recorder);
        // Waiting on the database executor after each switch lets that switch's queued work finish
        // before the next switch starts, so the test can expect the callbacks in request order.
        awaitDatabase();
        service.switchToKey(first, recorder);
        awaitDatabase();
        assertEquals(second.getOtaId(), this.<OtaKey>next().getOtaId());
        assertEquals(first.getOtaId(), this.<OtaKey>next().getOtaId());
    }

    @Test
    public void theHistoryOfANullKeyIsLoadedEmpty() {
        signIn();
        // A null key gives an empty list through the callback rather than an error.
        service.getVehicleDataHistory(null, got::add);
        assertTrue(this.<List<?>>next().isEmpty());
    }

    /**
     * Signs in, creates a key for the vehicle, enables it and switches to it, as the app does.
     */
    private OtaKey useEnabledKey() {
        signIn();
        DateTime begin = new DateTime(2026, 12, 1, 8, 0);
        DateTime end = begin.plusDays(3);
        // 12 tokens and a three-day window; the checks below confirm the backend returns them
        // unchanged and that the key starts disabled.
        service.createKey(new OtaKeyRequest.CreateKeyBuilder().setVehicleId(vehicleId).setExtId("booking-1")
                .setBeginDate(begin).setEndDate(end).setTokenNbr(12).create(), recorder);
        OtaKey created = next();
        assertFalse(created.isEnabled());
        assertEquals(Long.valueOf(vehicleId), created.getVehicle().getOtaId());
        assertEquals("booking-1", created.getExtId());
        // isEqual compares instants, so a different time zone on the returned dates does not fail
        // the check.
        assertTrue(begin.isEqual(created.getBeginDate()) && end.isEqual(created.getEndDate()));
        service.enableKey(new OtaKeyRequest.EnableKeyBuilder(created.getOtaId()).create(), recorder);
        OtaKey enabled = next();
        service.switchToKey(enabled, recorder);
        // The switch is confirmed both by the callback and by getUsedKey.
        assertEquals(enabled.getOtaId(), this.<OtaKey>next().getOtaId());
        assertEquals(enabled.getOtaId(), service.getUsedKey().getOtaId());
        return enabled;
    }

    /**
     * Uses the access device token registered in start; the Recorder turns onAuthenticated into
     * the string checked here.
     */
    private void signIn() {
        service.openSession(new OtaSessionRequest.AccessDeviceBuilder("device-token").create(), recorder);
        assertEquals("authenticated", next());
        assertTrue(service.isAuthenticated());
    }

    /**
     * Runs the main looper until the callbacks have received all these, and takes them.
     */
    private void expect(Object... items) {
        List<Object> wanted = Arrays.asList(items);
        long deadline = System.currentTimeMillis() + 20_000;
        // Each pass idles the main looper and sleeps 10 ms so posted callbacks get delivered;
        // unrelated entries that arrive meanwhile stay in got for later.
        while (!got.containsAll(wanted) && System.currentTimeMillis() < deadline) {
            idle();
        }
        assertTrue("expected " + wanted + ", got " + got, got.containsAll(wanted));
        // removeAll takes out every equal entry, so a duplicate of a wanted item is dropped too,
        // while other entries keep their order for next.
        got.removeAll(wanted);
    }

    /**
     * Waits until the database thread has run what was queued on it.
     */
    private void awaitDatabase() throws InterruptedException {
        // The latch task is queued behind whatever the service already put on databaseExecutor, so
        // await returns once that work is done, given that the executor runs tasks in order.
        CountDownLatch done = new CountDownLatch(1);
        service.databaseExecutor.execute(done::countDown);
        done.await();
    }

    /**
     * Runs the main looper until a callback has received something, and takes it.
     */
    @SuppressWarnings("unchecked")
    private <T> T next() {
        long deadline = System.currentTimeMillis() + 20_000;
        while (got.isEmpty() && System.currentTimeMillis() < deadline) {
            idle();
        }
        // Fails with no callback after 20 seconds. Otherwise the oldest entry is removed and cast
        // unchecked, so a wrong expected type shows up as a ClassCastException where the caller
        // uses it.
        assertFalse("no callback", got.isEmpty());
        return (T) got.remove(0);
    }

    /**
     * Runs what is due on the main looper, then sleeps 10 ms so background threads can progress;
     * an interrupt fails the test as an AssertionError.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Implements every callback interface the tests pass, so one instance fits any call. Each
     * method appends exactly one entry to got, and events are turned into strings that tests match
     * exactly.
     */
    private final class Recorder implements AuthenticateCallback, CreateKeyCallback, GetKeyCallback, EnableKeyCallback,
            GenerateTokensCallback, GetKeysCallback, GetVehiclesCallback, UpdateKeyCallback,
            SwitchToKeyCallback, BleListener, BleConnectionCallback, BleScanCallback,
            BleReadRssiCallback, BleVehicleDataCallback, BleUnnamedActionOneCallback, BleUnnamedActionTwoCallback,
            BleUnnamedActionThreeCallback, BleUnnamedActionFourCallback, BleUnnamedActionFiveCallback,
            BleUnnamedActionSixCallback, NfcEventCallback, LastNfcDataCallback {

        /**
         * Only the ApiCode is kept and the HTTP status is dropped, so tests compare against an
         * ApiCode.
         */
        @Override
        public void onApiError(HttpStatus httpStatus, ApiCode apiCode) {
            got.add(apiCode);
        }

        @Override
        public void onAuthenticated() {
            got.add("authenticated");
        }

        @Override
        public void onKeyCreated(OtaKey otaKey) {
            got.add(otaKey);
        }

        @Override
        public void onGetKey(OtaKey otaKey) {
            got.add(otaKey);
        }

        @Override
        public void onEnableKey(OtaKey otaKey) {
            got.add(otaKey);
        }

        @Override
        public void onKeySwitched(OtaKey otaKey) {
            got.add(otaKey);
        }

        @Override
        public void onSuccess(OtaGeneratedTokenResponse response) {
            got.add(response);
        }

        @Override
        public void onSuccess(OtaOtaKeyResponseArray response) {
            got.add(response);
        }

        @Override
        public void onSuccess(OtaVehicleArrayResponse response) {
            got.add(response);
        }

        @Override
        public void onSuccess(OtaBooleanStringResponse response) {
            got.add(response);
        }

        /**
         * Recorded as the new state, then the old one, for example state CONNECTED<-CONNECTING.
         */
        @Override
        public void onBluetoothStateChanged(BluetoothState newState, BluetoothState oldState) {
            got.add("state " + newState + "<-" + oldState);
        }

        @Override
        public void onActionPerformed(OtaOperation operation, OtaState state) {
            got.add("event " + operation + " " + state);
        }

        @Override
        public void onBleError(BleError error) {
            got.add(error);
        }

        @Override
        public void onConnected() {
            got.add("connected");
        }

        @Override
        public void onDeviceFound() {
            got.add("found");
        }

        /**
         * timeLeft is not recorded, so expected entries look like rssi -60.
         */
        @Override
        public void onRssiRead(int rssi, int timeLeft) {
            got.add("rssi " + rssi);
        }

        @Override
        public void onVehicleDataUpdated(OtaVehicleData vehicleData) {
            // Null vehicle data is recorded as data null.
            got.add("data " + (vehicleData == null ? null : "engine=" + vehicleData.isEngineRunning()));
        }

        /**
         * The action callbacks with this signature all end here, each entry reading as the
         * action's name and the plate, such as UNNAMED_ACTION_ONE AB-123-CD.
         */
        @Override
        public void onSuccess(VehicleAction action, Vehicle vehicle, int batteryLevel) {
            got.add(action + " " + vehicle.getPlate());
        }

        @Override
        public void onCsmError(HttpStatus errorCode) {
            got.add(errorCode);
        }

        @Override
        public void onFatalError() {
            got.add("fatal");
        }

        @Override
        public void onNfcEvent(OtaEvent event, OtaVehicleData vehicleData) {
            // Recorded with the operation, the state and whether the engine runs, such as nfc
            // LOCK_DOORS OK engine=true.
            got.add("nfc " + event.getOperation() + " " + event.getState() + " engine=" + vehicleData.isEngineRunning());
        }

        @Override
        public void onNfcLastData(OtaEvent event, OtaVehicleData vehicleData) {
            got.add("last nfc " + event.getOperation() + " " + event.getState() + " engine=" + vehicleData.isEngineRunning());
        }

        @Override
        public void onNfcError(NfcError error) {
            got.add(error);
        }

        @Override
        public void onUnnamedActionSixDone(boolean isCommunicationResetExpected) {
            got.add("UNNAMED_ACTION_SIX " + isCommunicationResetExpected);
        }
    }
}
