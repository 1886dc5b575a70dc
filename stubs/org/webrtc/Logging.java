// Stand-in for WebRTC's org.webrtc.Logging (Google WebRTC is native and not served): logs to android.util.Log.
package org.webrtc;

import android.util.Log;

public class Logging {
    public enum Severity { LS_INFO }

    public static void enableLogToDebugOutput(Severity severity) {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
