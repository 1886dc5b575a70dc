/*
 * Reads Android Build constants to describe the device, and reports hardware as unsupported when
 * Build.HARDWARE is in a fixed exclusion list.
 */
package eu.wellevex.sdk.video.device;

import android.os.Build;

import java.util.Collections;
import java.util.List;

public class DeviceInfo {

    private static List<String> excludedHardware = Collections.singletonList("samsungexynos7580");



    public static String getDeviceDescription () {
        return "Brand: " + Build.BRAND + ", Model: " + Build.MODEL + ", Hardware: " + Build.HARDWARE;
    }

    public static boolean isSupportedHardware() {
        // The match is exact, so a differently cased hardware name counts as supported.
        return !excludedHardware.contains(Build.HARDWARE);
    }

}
