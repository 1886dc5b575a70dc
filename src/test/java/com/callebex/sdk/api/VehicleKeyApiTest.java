/*
 * Runs VehicleKeyApi against a local KeyBackendStub under Robolectric. Each test gets a new
 * backend on a free port with one access device and one vehicle, and an api built after the
 * backend's URL is put in the callebex.url property. Requests go through call, which passes a
 * Result as the callback and runs the main looper until it fires; success also requires that no
 * error code came back.
 */
package com.callebex.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Pair;

import com.callebex.sdk.api.model.ApiOtaKey;
import com.callebex.sdk.api.model.ApiVehicle;
import com.callebex.sdk.api.model.OtaKeyLog;
import com.callebex.sdk.api.model.SynthesisRecord;
import com.callebex.sdk.api.request.ActionsRequest;
import com.callebex.sdk.api.request.OtaKeyPayload;
import com.callebex.sdk.api.request.OtaSessionPayload;
import com.callebex.sdk.api.request.PageRequest;
import com.callebex.sdk.api.request.SynthesesRequest;
import com.callebex.sdk.security.SecurityManager;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import keybackend.KeyBackendStub;
import vehicle.VehicleStub;

@RunWith(RobolectricTestRunner.class)
public class VehicleKeyApiTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reads the app's stored security data, so the backend can be built from its keys and tests
     * can check or overwrite the session key.
     */
    private final SecurityManager security = new SecurityManager(context);
    private KeyBackendStub backend;
    private VehicleKeyApi api;
    private long vehicleId;

    @Before
    public void startBackend() throws IOException {
        // The backend takes the same app id, API key and authentication key as the device, so the
        // signatures it checks match the ones the api makes.
        backend = new KeyBackendStub(security.getAppId(), security.getApiKey(), security.getAuthenticationKey());
        backend.addAccessDevice("device-token");
        // Keeps the id the backend assigns; the plate and Bluetooth name given here are checked in
        // the responses below.
        vehicleId = backend.addVehicle("VIN0001", "Demo", "City car", "AB-123-CD", "CALLEBEX-0001", "00:11:22:33:44:55");
        System.setProperty("callebex.url", backend.start(0));
        // The offset is static, so a value left by an earlier test would otherwise carry over.
        VehicleKeyApi.timeOffset = 0;
        api = new VehicleKeyApi(context, Url.QA);
    }

    @After
    public void stopBackend() {
        backend.stop();
        System.clearProperty("callebex.url");
    }

    @Test
    public void signInKeepsTheSessionForEveryKeyCall() {
        signIn("device-token");
        // A new SecurityManager also reports the sign-in, so the session outlives the instance
        // that was in use.
        assertTrue(new SecurityManager(context).isAuthenticated());

        // Payloads are built from raw JSON through Gson. A created key has no virtual keys until
        // it is enabled, even with a token count of 3.
        ApiOtaKey created = success(cb -> api.createKey(payload("{\"vehicleId\":" + vehicleId + ",\"extId\":\"booking-1\",\"tokenNbr\":3}"), cb));
        long id = created.getOtaId();
        assertEquals("AB-123-CD", created.getVehicle().getPlate());
        assertTrue(created.getVirtualKeys().isEmpty());

        ApiOtaKey enabled = success(cb -> api.enableKey(new OtaKeyPayload(new OtaKeyRequest.EnableKeyBuilder(id).create()), cb));
        assertEquals(3, enabled.getVirtualKeys().size());
        KeyBackendStub.VirtualKey issued = backend.virtualKeys(id).get(0);
        assertEquals(issued.tokenPart1, enabled.getVirtualKeys().get(0).getTokenPart1());
        assertEquals("CALLEBEX-0001", enabled.getVirtualKeys().get(0).getBluetoothName());

        ApiOtaKey generated = success(cb -> api.generateToken(payload("{\"id\":" + id + ",\"tokenNbr\":2}"), cb));
        // Three tokens from enabling plus two generated make five, indexed from 0, so the fifth
        // has index 4.
        assertEquals(5, generated.getVirtualKeys().size());
        assertEquals(Integer.valueOf(4), generated.getVirtualKeys().get(4).getIndex());

        ApiOtaKey updated = success(cb -> api.updateKey(payload("{\"id\":" + id + ",\"singleShotSecurity\":true}"), cb));
        assertTrue(updated.isSingleShotSecurity());

        ApiOtaKey got = success(cb -> api.getKey(new OtaKeyPayload(new OtaKeyRequest.GetKeyBuilder().setExtId("booking-1").create()), cb));
        assertEquals(Long.valueOf(id), got.getOtaId());

        List<ApiOtaKey> keys = success(cb -> api.getKeys(cb));
        assertEquals(1, keys.size());
        assertEquals(Long.valueOf(id), keys.get(0).getOtaId());

        ApiOtaKey ended = success(cb -> api.endKey(new OtaKeyPayload(new OtaKeyRequest.EndKeyBuilder(id).create()), cb));
        assertNotNull(ended.getEndDate());
        // Ending a key sets its end date and removes all of its virtual keys.
        assertTrue(ended.getVirtualKeys().isEmpty());
    }

    @Test
    public void vehicleListRtcTimeAndReportsReachTheBackend() {
        signIn("device-token");
        ApiOtaKey key = success(cb -> api.createKey(payload("{\"vehicleId\":" + vehicleId + ",\"enableNow\":true}"), cb));

        PageRequest page = new PageRequest();
        page.setSize(10);
        Pair<List<ApiVehicle>, List<Long>> vehicles = success(cb -> api.getVehicles(page, cb));
        assertEquals("VIN0001", vehicles.first.get(0).getVin());
        // The only vehicle is already used by the key created above, so its id is the single used
        // id.
        assertEquals(Collections.singletonList(vehicleId), vehicles.second);

        String time = success(cb -> api.syncRtcTime(vehicleId, "0a1b2c3d", cb));
        // VehicleStub decrypts the answer with the VIN and the challenge; the result must be
        // within 60 seconds of now, counted in seconds.
        assertTrue(Math.abs(VehicleStub.decryptTime("VIN0001", "0a1b2c3d", time) - System.currentTimeMillis() / 1000) < 60);

        SynthesisRecord record = new SynthesisRecord();
        record.setRawSynthesis("0102");
        SynthesesRequest syntheses = new SynthesesRequest();
        syntheses.setOtaKeyId(key.getOtaId());
        syntheses.setVehicleSynthesisList(Collections.singletonList(record));
        // These report calls return no value, so success gives null; the copy the backend stored
        // shows that the body arrived.
        assertNull(this.<Void>success(cb -> api.sendSynthesis(syntheses, cb)));
        assertEquals("0102", backend.syntheses(key.getOtaId()).get(0).get("rawSynthesis").getAsString());

        OtaKeyLog log = new OtaKeyLog();
        log.setMethod("unlockDoors");
        ActionsRequest actions = new ActionsRequest();
        actions.setActions(Collections.singletonList(log));
        assertNull(this.<Void>success(cb -> api.sendLog(actions, cb)));
        assertEquals("unlockDoors", backend.logActions().get(0).get("method").getAsString());
    }

    @Test
    public void unknownDeviceTokenAndBadSignatureReachOnError() {
        Result<Void> refused = call(cb -> api.authenticate(session("unknown-token"), cb));
        // A refusal comes back as HTTP 200 with an error code, so onError carries both.
        assertEquals(HttpStatus.HTTP_OK, refused.status);
        assertEquals(ApiCode.ACCESS_DENIED, refused.code);
        assertFalse(security.isAuthenticated());

        signIn("device-token");
        // Overwriting the session key makes the next signed request fail the backend's check.
        security.setSessionKey("forged-session-key");
        Result<List<ApiOtaKey>> forged = call(cb -> api.getKeys(cb));
        assertEquals(HttpStatus.HTTP_OK, forged.status);
        assertEquals(ApiCode.ERROR_INVALID_AUTH_API_KEY, forged.code);
    }

    @Test
    public void aClockOutOfTheAllowedDelayIsResyncedAndTheCallRetried() {
        signIn("device-token");
        // One hour ahead, in milliseconds. The call still succeeds, and afterwards the offset is
        // below 60000 ms.
        VehicleKeyApi.timeOffset = 3_600_000;
        assertTrue(this.<List<ApiOtaKey>>success(cb -> api.getKeys(cb)).isEmpty());
        assertTrue(Math.abs(VehicleKeyApi.timeOffset) < 60_000);
    }

    @Test
    public void noServerAnsweringEndsInAConnectionError() {
        backend.stop();
        // Both the time fetch and a signed request
        Result<List<ApiOtaKey>> timeFetch = call(cb -> api.getKeys(cb));
        assertEquals(HttpStatus.HTTP_CONNECTION_FAILED, timeFetch.status);
        assertEquals(ApiCode.UNKNOWN_ERROR, timeFetch.code);
        // A non-zero offset sends the second call past the time fetch to the signed request, as
        // the comment above describes.
        VehicleKeyApi.timeOffset = 1;
        assertEquals(HttpStatus.HTTP_CONNECTION_FAILED, this.<List<ApiOtaKey>>call(cb -> api.getKeys(cb)).status);
    }

    @Test
    public void aServerThatNeverAnswersEndsInATimeout() throws IOException {
        // The socket accepts connections but never replies, so only the timeouts set below can end
        // the call; try-with-resources closes it at the end.
        try (ServerSocket silent = new ServerSocket(0)) {
            // The api is rebuilt after the property changes, as in startBackend; stopBackend
            // clears the property afterwards.
            System.setProperty("callebex.url", "http://localhost:" + silent.getLocalPort() + "/");
            api = new VehicleKeyApi(context, Url.QA);
            api.configureTimeouts(1, 1);
            VehicleKeyApi.timeOffset = 1;
            assertEquals(HttpStatus.HTTP_CLIENT_TIMEOUT, this.<List<ApiOtaKey>>call(cb -> api.getKeys(cb)).status);
        }
    }

    private void signIn(String deviceToken) {
        this.<Void>success(cb -> api.authenticate(session(deviceToken), cb));
        assertTrue(security.isAuthenticated());
    }

    private static OtaSessionPayload session(String deviceToken) {
        return new OtaSessionPayload(new OtaSessionRequest.AccessDeviceBuilder(deviceToken).create());
    }

    private static OtaKeyPayload payload(String json) {
        return new Gson().fromJson(json, OtaKeyPayload.class);
    }

    private <T> T success(Consumer<ApiResponseCallback<T>> request) {
        Result<T> result = call(request);
        // The message shows the status and code when an error arrives instead of a success.
        assertNull("error " + result.status + " " + result.code, result.code);
        return result.value;
    }

    /**
     * Sends the request and runs the main looper until its callback is called.
     */
    private <T> Result<T> call(Consumer<ApiResponseCallback<T>> request) {
        Result<T> result = new Result<>();
        request.accept(result);
        // Waits at most 20 seconds. idle runs the tasks posted to the main looper, so a callback
        // posted there runs, and the 10 ms sleep gives the background request time between runs.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!result.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // If time runs out, the test fails here instead of returning a half-filled Result.
        assertTrue("no callback", result.done);
        return result;
    }

    private static final class Result<T> implements ApiResponseCallback<T> {
        /**
         * Tracked apart from value, because a successful Void call sets value to null.
         */
        boolean done;
        T value;
        HttpStatus status;
        ApiCode code;

        @Override
        public void onSuccess(T value) {
            this.value = value;
            done = true;
        }

        @Override
        public void onError(HttpStatus status, ApiCode code) {
            this.status = status;
            this.code = code;
            done = true;
        }
    }
}
