/*
 * Stand-in for React Native (its bridge needs a native JavaScript engine and cannot run on a JVM):
 * only the members this app's module and start use.
 */
package com.facebook.react.bridge;

/**
 * A JavaScript function handed to a native module's method.
 */
public interface Callback {

    void invoke(Object... args);
}
