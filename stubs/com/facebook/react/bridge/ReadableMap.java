/*
 * Stand-in for React Native (its bridge needs a native JavaScript engine and cannot run on a JVM):
 * only the members this app's module and start use.
 */
package com.facebook.react.bridge;

/**
 * A map handed between native code and JavaScript.
 */
public interface ReadableMap {
}
