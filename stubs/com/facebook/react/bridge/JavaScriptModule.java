/*
 * Stand-in for React Native (its bridge needs a native JavaScript engine and cannot run on a JVM):
 * only the members this app's module and start use.
 */
package com.facebook.react.bridge;

/**
 * An interface that JavaScript implements and native code calls.
 */
public interface JavaScriptModule {
}
