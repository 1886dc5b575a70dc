/*
 * React Native calls createNativeModules with its context; each call builds a new CalleBexBridge,
 * the only native module, in an immutable single-element list.
 */
package host.exp.exponent;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Hands the app's native module to React Native.
 */
public class CalleBexPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new CalleBexBridge(reactContext));
    }
}
