/*
 * Stand-in for React Native (its bridge needs a native JavaScript engine and cannot run on a JVM):
 * only the members this app's module and start use.
 */
package com.facebook.react.bridge;

/**
 * Base of a native module that needs the application's context.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }
}
