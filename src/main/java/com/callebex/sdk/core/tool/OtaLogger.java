package com.callebex.sdk.core.tool;

import android.util.Log;

/**
 * The SDK's logger.
 */
public final class OtaLogger {

    private static final String TAG = "CalleBexSdk";

    private OtaLogger() {
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, String.valueOf(message));
    }

    /**
     * Debug mode is on when the SDK's log tag is loggable at DEBUG level
     * ("adb shell setprop log.tag.CalleBexSdk DEBUG").
     */
    public static boolean isInDebugMode() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }
}
