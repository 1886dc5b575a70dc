/*
 * Stand-in for React Native (its bridge needs a native JavaScript engine and cannot run on a JVM):
 * only the members this app's module and start use.
 */
package com.facebook.react;

/**
 * An application that hosts React Native.
 */
public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
