package host.exp.exponent;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.callebex.sdk.api.VehicleKeyApi;
import com.callebex.sdk.security.SecurityManager;
import com.callebex.sdk.service.CalleBexService;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import keybackend.KeyBackendStub;
import vehicle.VehicleLink;
import vehicle.VehicleStub;

/**
 * Plays the JavaScript side of React Native under Robolectric: it boots the app as Android and
 * React Native would, with the stand-in key backend and vehicle, and calls the app's native module
 * as the screens do. Every callback and event is printed and kept in order.
 */
final class JavaScriptHost {

    final KeyBackendStub backend;
    final long vehicleId;
    final VehicleStub vehicle;
    final MainApplication app;
    final MainActivity activity;
    final CalleBexBridge module;
    /**
     * What JavaScript received, in order: "name [arguments]" for a callback, "event name data".
     */
    final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private ServiceController<CalleBexService> service;

    JavaScriptHost() throws IOException {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        SecurityManager credentials = new SecurityManager(app);
        backend = new KeyBackendStub(credentials.getAppId(), credentials.getApiKey(), credentials.getAuthenticationKey());
        vehicleId = backend.addVehicle("VIN0001", "Demo", "City car", "AB-123-CD", "CALLEBEX-0001", "00:11:22:33:44:55");
        System.setProperty("callebex.url", backend.start(0));
        VehicleKeyApi.timeOffset = 0;
        vehicle = new VehicleStub(backend, "CALLEBEX-0001", "00:11:22:33:44:55", "VIN0001");
        VehicleLink.install(vehicle);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(app);
        context.initializeWithInstance(new CatalystInstance() {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                        (proxy, method, args) -> {
                            print("event " + args[0] + " " + args[1]);
                            return null;
                        }));
            }
        });
        context.onHostResume(activity);
        CalleBexBridge bridge = null;
        for (ReactPackage reactPackage : app.getReactNativeHost().getPackages()) {
            for (NativeModule nativeModule : reactPackage.createNativeModules(context)) {
                if (nativeModule.getName().equals("CalleBexBridge")) {
                    bridge = (CalleBexBridge) nativeModule;
                }
            }
        }
        module = bridge;
    }

    /**
     * Android starts the service the app asked for, which hands itself to the module.
     */
    void startService() {
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(CalleBexService.class, started).create().startCommand(0, 1);
        idle();
    }

    void stop() {
        if (service != null) {
            service.destroy();
        }
        backend.stop();
        System.clearProperty("callebex.url");
    }

    /**
     * A JavaScript function: its calls are printed and kept under this name.
     */
    Callback callback(String name) {
        return args -> print(name + " " + Arrays.deepToString(args));
    }

    private void print(String line) {
        System.out.println("JS <- " + line);
        received.add(line);
    }

    /**
     * Runs the main looper until JavaScript has received a line starting with this, and takes it.
     */
    String await(String start) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            synchronized (received) {
                for (int i = 0; i < received.size(); i++) {
                    if (received.get(i).startsWith(start)) {
                        return received.remove(i);
                    }
                }
            }
            idle();
        }
        throw new AssertionError("JavaScript got no " + start + ", only " + received);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
