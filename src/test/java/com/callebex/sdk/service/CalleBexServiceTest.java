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

import android.os.Looper;

import com.callebex.sdk.api.VehicleKeyApi;
import com.callebex.sdk.security.SecurityManager;
import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.callback.CreateKeyCallback;
import com.callebex.sdk.service.api.callback.EnableKeyCallback;
import com.callebex.sdk.service.api.callback.EndKeyCallback;
import com.callebex.sdk.service.api.callback.GenerateTokensCallback;
import com.callebex.sdk.service.api.callback.GetKeyCallback;
import com.callebex.sdk.service.api.callback.GetKeysCallback;
import com.callebex.sdk.service.api.callback.GetVehiclesCallback;
import com.callebex.sdk.service.api.callback.UpdateKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.core.exception.CoreException;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.callebex.sdk.service.object.request.OtaVehicleRequest;
import com.callebex.sdk.service.object.response.OtaBooleanStringResponse;
import com.callebex.sdk.service.object.response.OtaGeneratedTokenResponse;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaOtaKeyResponseArray;
import com.callebex.sdk.service.object.response.OtaVehicleArrayResponse;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import keybackend.KeyBackendStub;

/**
 * The service's jobs, each through the service as Android starts it, against the stand-in key
 * backend and the stand-in vehicle.
 */
@RunWith(RobolectricTestRunner.class)
public class CalleBexServiceTest {

    private KeyBackendStub backend;
    private long vehicleId;
    private CalleBexService service;
    /**
     * What the callbacks received, in order.
     */
    private final List<Object> got = Collections.synchronizedList(new ArrayList<>());
    private final Recorder recorder = new Recorder();

    @Before
    public void start() throws IOException {
        SecurityManager security = new SecurityManager(RuntimeEnvironment.getApplication());
        backend = new KeyBackendStub(security.getAppId(), security.getApiKey(), security.getAuthenticationKey());
        backend.addAccessDevice("device-token");
        vehicleId = backend.addVehicle("VIN0001", "Demo", "City car", "AB-123-CD", "CALLEBEX-0001", "00:11:22:33:44:55");
        System.setProperty("callebex.url", backend.start(0));
        VehicleKeyApi.timeOffset = 0;
        service = Robolectric.buildService(CalleBexService.class).create().get();
    }

    @After
    public void stop() {
        backend.stop();
        System.clearProperty("callebex.url");
        System.clearProperty("callebex.url.sandbox");
    }

    @Test
    public void anotherEnvironmentWipesTheDataAndPointsTheApiAnew() {
        VehicleKeyApi production = service.mApi;
        service.configureEnvironment(Url.PRODUCTION);
        assertSame(production, service.mApi);

        useEnabledKey();
        System.setProperty("callebex.url.sandbox", "http://localhost:1/");
        service.configureEnvironment(Url.SANDBOX);
        assertFalse(service.isAuthenticated());
        assertNull(service.getUsedKey());
        VehicleKeyApi sandbox = service.mApi;
        service.configureEnvironment(Url.SANDBOX);
        assertSame(sandbox, service.mApi);
        service.openSession(new OtaSessionRequest.AccessDeviceBuilder("device-token").create(), recorder);
        assertEquals(ApiCode.UNKNOWN_ERROR, next());

        service.configureEnvironment(Url.QA);
        signIn();
        assertTrue(service.getLocalKeys().isEmpty());
    }

    @Test
    public void aSessionOpensForAKnownDeviceOnlyAndClosingMakesANewAccessDeviceToken() {
        String token = service.getAccessDeviceToken();
        service.openSession(new OtaSessionRequest.AccessDeviceBuilder("unknown-token").create(), recorder);
        assertEquals(ApiCode.ACCESS_DENIED, next());
        assertFalse(service.isAuthenticated());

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

        signIn();
        assertThrows(IllegalArgumentException.class, () -> service.getKey(null, recorder));
        assertThrows(IllegalArgumentException.class, () -> service.enableKey(new OtaKeyRequest.GetKeyBuilder().create(), recorder));
        assertThrows(NullPointerException.class, () -> service.switchToKey(null, recorder));
    }

    @Test
    public void aKeyIsCreatedFetchedEnabledSwitchedToUpdatedAndEnded() {
        OtaKey enabled = useEnabledKey();
        long id = enabled.getOtaId();
        assertEquals(3, service.getRemainingTokenAmount(enabled));

        service.getKey(new OtaKeyRequest.GetKeyBuilder().setExtId("booking-1").create(), recorder);
        assertEquals(Long.valueOf(id), this.<OtaKey>next().getOtaId());
        service.generateVirtualKeys(request("{\"otaId\":" + id + ",\"tokenNbr\":2}"), recorder);
        assertEquals(5, this.<OtaGeneratedTokenResponse>next().getKey().getRemainingTokens());
        service.updateKey(request("{\"otaId\":" + id + ",\"singleShotSecurity\":true}"), recorder);
        assertTrue(this.<OtaBooleanStringResponse>next().isSuccess());
        service.getKeys(recorder);
        assertEquals(Long.valueOf(id), this.<OtaOtaKeyResponseArray>next().getKeys().get(0).getOtaId());
        service.getVehicles(new OtaVehicleRequest(0, 10), recorder);
        OtaVehicleArrayResponse vehicles = next();
        assertEquals("VIN0001", vehicles.getVehicles().get(0).getVin());
        assertEquals(Collections.singletonList(vehicleId), vehicles.getUsedVehicleIds());
        service.getLocalKeys(got::add);
        assertEquals(Long.valueOf(id), this.<List<OtaKey>>next().get(0).getOtaId());

        service.endKey(new OtaKeyRequest.EndKeyBuilder(id).create(), recorder);
        assertNotNull(this.<OtaKey>next().getEndDate());
    }

    /**
     * Signs in, creates a key for the vehicle, enables it and switches to it, as the app does.
     */
    private OtaKey useEnabledKey() {
        signIn();
        service.createKey(request("{\"vehicleId\":" + vehicleId + ",\"extId\":\"booking-1\",\"tokenNbr\":3}"), recorder);
        OtaKey created = next();
        assertFalse(created.isEnabled());
        service.enableKey(new OtaKeyRequest.EnableKeyBuilder(created.getOtaId()).create(), recorder);
        OtaKey enabled = next();
        service.switchToKey(enabled, recorder);
        assertEquals(enabled.getOtaId(), this.<OtaKey>next().getOtaId());
        assertEquals(enabled.getOtaId(), service.getUsedKey().getOtaId());
        return enabled;
    }

    private void signIn() {
        service.openSession(new OtaSessionRequest.AccessDeviceBuilder("device-token").create(), recorder);
        assertEquals("authenticated", next());
        assertTrue(service.isAuthenticated());
    }

    private static OtaKeyRequest request(String json) {
        return new Gson().fromJson(json, OtaKeyRequest.class);
    }

    /**
     * Runs the main looper until a callback has received something, and takes it.
     */
    @SuppressWarnings("unchecked")
    private <T> T next() {
        long deadline = System.currentTimeMillis() + 20_000;
        while (got.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertFalse("no callback", got.isEmpty());
        return (T) got.remove(0);
    }

    private final class Recorder implements AuthenticateCallback, CreateKeyCallback, GetKeyCallback, EnableKeyCallback,
            EndKeyCallback, GenerateTokensCallback, GetKeysCallback, GetVehiclesCallback, UpdateKeyCallback,
            SwitchToKeyCallback {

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
        public void onEndKey(OtaKey otaKey) {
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
    }
}
