/*
 * Stand-in for React Native (its bridge needs a native JavaScript engine and cannot run on a JVM):
 * only the members this app's module and start use.
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * What an application tells React Native: its packages.
 */
public abstract class ReactNativeHost {

    protected ReactNativeHost(Application application) {
    }

    public abstract List<ReactPackage> getPackages();
}
