package host.exp.exponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the app booted under Robolectric, its native module called in the order the
 * screens call it, each callback and event printed. Run with `mvn -B -q test -Dtest=AppExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    private JavaScriptHost js;

    @Before
    public void boot() throws Exception {
        js = new JavaScriptHost();
        // The service must be started before any module call, because until it hands itself to the
        // module, calls are refused or answered with defaults.
        js.startService();
    }

    @After
    public void stop() {
        js.stop();
    }

    @Test
    public void run() {
        CalleBexBridge module = js.module;
        module.configureEnvironment("production");
        module.accessDeviceToken(js.callback("accessDeviceToken"));
        // A callback prints as "name [first, second]", and the greedy pattern keeps what follows
        // the last ", " before the closing bracket, so "accessDeviceToken [x, abc]" becomes "abc".
        String token = js.await("accessDeviceToken").replaceAll(".*, (.*)]", "$1");
        // The app's own server registers the device and books it a key on the key backend.
        js.backend.addAccessDevice(token);
        long keyId = js.backend.addKey(token, js.vehicleId);

        // Each error callback's name starts with the success name, so each await accepts either
        // line and the run goes on after a failure.
        module.openSessionWithToken(token, js.callback("openSessionWithToken"), js.callback("openSessionWithToken error"));
        js.await("openSessionWithToken");
        module.authenticated(js.callback("authenticated"));
        js.await("authenticated");
        module.keyWithId((int) keyId, js.callback("keyWithId"), js.callback("keyWithId error"));
        js.await("keyWithId");
        module.enableKey((int) keyId, js.callback("enableKey"), js.callback("enableKey error"));
        js.await("enableKey");
        module.currentKey(js.callback("currentKey"));
        js.await("currentKey");
        module.connectToVehicleWithCompletion(js.callback("connectToVehicleWithCompletion"));
        js.await("connectToVehicleWithCompletion");
        module.connected(js.callback("connected"));
        js.await("connected");
        module.unlockDoors(js.callback("unlockDoors"), js.callback("unlockDoors error"));
        js.await("unlockDoors");
        module.lockDoors(js.callback("lockDoors"), js.callback("lockDoors error"));
        js.await("lockDoors");
        module.enableEngine(js.callback("enableEngine"), js.callback("enableEngine error"));
        js.await("enableEngine");
        module.disableEngine(js.callback("disableEngine"), js.callback("disableEngine error"));
        js.await("disableEngine");
        module.getVehicleData(js.callback("getVehicleData"), js.callback("getVehicleData error"));
        js.await("getVehicleData");
        module.disconnect(js.callback("disconnect"));
        js.await("disconnect");
        module.endKey((int) keyId, js.callback("endKey"), js.callback("endKey error"));
        js.await("endKey");
        module.enableBluetooth(js.callback("enableBluetooth"));
        js.await("enableBluetooth");
        module.isBackgroundAccessRestricted(js.callback("isBackgroundAccessRestricted"));
        js.await("isBackgroundAccessRestricted");
    }
}
