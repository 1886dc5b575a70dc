/*
 * Stand-in for React Native (its bridge needs a native JavaScript engine and cannot run on a JVM):
 * only the members this app's module and start use.
 */
package com.facebook.react.bridge;

/**
 * The running JavaScript side, as native code sees it.
 */
public interface CatalystInstance {

    <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface);
}
