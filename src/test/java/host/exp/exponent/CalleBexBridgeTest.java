/*
 * Tests the native module method by method through the host, checking the exact text that each
 * callback or event prints. Each test gets a fresh host whose service is not started, so a test
 * first starts it, either directly or through signIn. The connect helper builds on signIn to reach
 * a connected vehicle. Steps inside a test depend on order: a session needs a token registered on
 * the backend, and a connection needs a key that has been fetched and enabled.
 */
package host.exp.exponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each method of the native module, as the app registers it, called the way JavaScript calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class CalleBexBridgeTest {

    private JavaScriptHost js;
    private CalleBexBridge module;

    @Before
    public void boot() throws Exception {
        // The service is left unstarted here so that the first test can call the module before the
        // service exists.
        js = new JavaScriptHost();
        module = js.module;
    }

    @After
    public void stop() {
        js.stop();
    }

    /**
     * Opens a session the way the app does: start the service, read the device token, register it
     * on the backend, then sign in. Without the registration the session is refused, as the second
     * test shows.
     */
    private String signIn() {
        js.startService();
        module.accessDeviceToken(js.callback("token"));
        String token = js.await("token").replaceAll(".*, (.*)]", "$1");
        js.backend.addAccessDevice(token);
        module.openSessionWithToken(token, js.callback("signed in"), js.callback("refused"));
        js.await("signed in");
        return token;
    }

    /**
     * Signed in, with the key switched to and enabled, and the vehicle connected.
     */
    private long connect() {
        // A key is fetched with keyWithId and enabled before connecting, because without both the
        // connection fails with TOKENS_EMPTY. The 0 checked after connecting is the success
        // result.
        long keyId = js.backend.addKey(signIn(), js.vehicleId);
        module.keyWithId((int) keyId, js.callback("key"), js.callback("no key"));
        js.await("key");
        module.enableKey((int) keyId, js.callback("enabled"), js.callback("not enabled"));
        js.await("enabled");
        module.connectToVehicleWithCompletion(js.callback("connect"));
        assertEquals("connect [0]", js.await("connect"));
        return keyId;
    }

    @Test
    public void callsBeforeTheServiceIsReadyAreRefusedOrIgnored() {
        module.accessDeviceToken(js.callback("token"));
        assertEquals("token [No callebexService, null]", js.await("token"));
        // configureEnvironment takes no callback. The idle and empty check below confirm that it
        // and the earlier calls printed nothing beyond what was awaited.
        module.configureEnvironment("qa");
        module.authenticated(js.callback("authenticated"));
        assertEquals("authenticated [false]", js.await("authenticated"));
        JavaScriptHost.idle();
        assertTrue(js.received.isEmpty());
        module.openSessionWithToken("token", js.callback("signed in"), js.callback("refused"));
        assertEquals("refused [No callebexService]", js.await("refused"));
        module.currentKey(js.callback("current"));
        assertEquals("current [null]", js.await("current"));
        module.keyWithId(1, js.callback("key"), js.callback("no key"));
        assertEquals("no key [No callebexService]", js.await("no key"));

        // Starting the service alone does not sign in, so authenticated is still false.
        js.startService();
        module.authenticated(js.callback("authenticated"));
        assertEquals("authenticated [false]", js.await("authenticated"));
    }

    @Test
    public void aSessionOpensWithTheDevicesTokenOnlyAfterTheBackendKnowsIt() {
        js.startService();
        module.configureEnvironment("production");
        module.accessDeviceToken(js.callback("token"));
        String token = js.await("token").replaceAll(".*, (.*)]", "$1");
        module.openSessionWithToken(token, js.callback("signed in"), js.callback("refused"));
        // The backend does not yet know this token, so the refusal callback gets 1. After the
        // token is registered, the same call succeeds.
        assertEquals("refused [1]", js.await("refused"));

        js.backend.addAccessDevice(token);
        module.openSessionWithToken(token, js.callback("signed in"), js.callback("refused"));
        js.await("signed in");
        module.authenticated(js.callback("authenticated"));
        assertEquals("authenticated [true]", js.await("authenticated"));
    }

    @Test
    public void aKeyIsFetchedEnabledUsedAndEnded() {
        long keyId = js.backend.addKey(signIn(), js.vehicleId);
        // An id the backend never issued goes to the error callback.
        module.keyWithId(999, js.callback("key"), js.callback("no key"));
        js.await("no key");
        module.keyWithId((int) keyId, js.callback("key"), js.callback("no key"));
        // A fetched key is reported as a map of its id and enabled flag, and the flag stays false
        // until enableKey.
        assertEquals("key [{otaId=" + keyId + ", enabled=false}]", js.await("key"));
        module.enableKey((int) keyId, js.callback("enabled"), js.callback("not enabled"));
        assertEquals("enabled [{otaId=" + keyId + ", enabled=true}]", js.await("enabled"));
        module.currentKey(js.callback("current"));
        assertEquals("current [{otaId=" + keyId + ", enabled=true}]", js.await("current"));

        module.endKey((int) keyId, js.callback("ended"), js.callback("not ended"));
        js.await("ended");
        module.endKey(999, js.callback("ended"), js.callback("not ended"));
        js.await("not ended");
    }

    @Test
    public void theVehicleIsConnectedActedOnReadAndDisconnectedWithItsEvents() {
        connect();
        // Connecting also emits a pairing event. Because await scans every received line, it finds
        // this one whatever came before it.
        js.await("event PairingStateChange {isPaired=true}");
        module.connected(js.callback("connected"));
        assertEquals("connected [true]", js.await("connected"));

        module.unlockDoors(js.callback("unlocked"), js.callback("unlock failed"));
        assertEquals("unlocked []", js.await("unlocked"));
        // Unlocking emits a vehicle data event carrying the engine state.
        assertEquals("event VehicleDataUpdated {engineOn=false}", js.await("event VehicleDataUpdated"));
        assertFalse(js.vehicle.doorsLocked);
        module.enableEngine(js.callback("engine on"), js.callback("engine on failed"));
        js.await("engine on");
        js.await("event VehicleDataUpdated {engineOn=true}");
        module.disableEngine(js.callback("engine off"), js.callback("engine off failed"));
        js.await("engine off");
        module.lockDoors(js.callback("locked"), js.callback("lock failed"));
        js.await("locked");
        assertTrue(js.vehicle.doorsLocked);

        // Cleared so that the check after idling sees only lines that this read produced.
        js.received.clear();
        module.getVehicleData(js.callback("data"), js.callback("no data"));
        assertEquals("data [{engineOn=false}]", js.await("data"));
        JavaScriptHost.idle();
        assertFalse("one answer per read", js.received.contains("data [{engineOn=false}]"));

        module.disconnect(js.callback("disconnected"));
        js.await("disconnected");
        module.lockDoors(js.callback("locked"), js.callback("lock failed"));
        // After disconnecting, the lock result still arrives on the success callback, with
        // TIME_OUT as its argument.
        assertEquals("locked [TIME_OUT]", js.await("locked"));
    }

    @Test
    public void aVehicleWhoseClockIsNotSetGetsTheBackendsTimeAndThenUnlocks() {
        // Set before connecting, so that the unlock has to bring the vehicle's clock from the
        // backend before the doors open.
        js.vehicle.clockSet = false;
        connect();
        module.unlockDoors(js.callback("unlocked"), js.callback("unlock failed"));
        assertEquals("unlocked []", js.await("unlocked"));
        assertTrue(js.vehicle.clockSet);
        assertFalse(js.vehicle.doorsLocked);
    }

    @Test
    public void aVehicleIsNotConnectedWithoutAKeyOrWithoutTokens() {
        long keyId = js.backend.addKey(signIn(), js.vehicleId);
        module.connectToVehicleWithCompletion(js.callback("connect"));
        // No key has been selected yet.
        assertEquals("connect [TOKENS_EMPTY]", js.await("connect"));
        module.keyWithId((int) keyId, js.callback("key"), js.callback("no key"));
        js.await("key");
        module.connectToVehicleWithCompletion(js.callback("connect"));
        // A key that is fetched but not enabled still gives TOKENS_EMPTY.
        assertEquals("connect [TOKENS_EMPTY]", js.await("connect"));
    }

    @Test
    public void bluetoothIsTurnedOnAndBackgroundAccessIsNotRestricted() {
        // Neither call needs the service, so this test never starts it.
        module.enableBluetooth(js.callback("bluetooth"));
        assertEquals("bluetooth [true]", js.await("bluetooth"));
        module.isBackgroundAccessRestricted(js.callback("restricted"));
        assertEquals("restricted [false]", js.await("restricted"));
    }
}
