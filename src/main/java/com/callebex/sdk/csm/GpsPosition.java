package com.callebex.sdk.csm;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

/**
 * The vehicle's last GPS fix, as its box sends it, 16 bytes, big-endian:
 * <pre>
 * bytes 0-3    latitude, degrees (IEEE 754 float)
 * bytes 4-7    longitude, degrees (float)
 * bytes 8-11   accuracy, metres (float)
 * bytes 12-15  time of the fix, seconds since 1970-01-01 UTC (unsigned)
 * </pre>
 * Missing bytes read as 0.
 */
public final class GpsPosition {

    public static final int LENGTH = 16;

    private final float latitude;
    private final float longitude;
    private final float accuracy;
    private final Date date;

    public GpsPosition(byte[] payload) {
        ByteBuffer bytes = ByteBuffer.wrap(Arrays.copyOf(payload, LENGTH));
        latitude = bytes.getFloat(0);
        longitude = bytes.getFloat(4);
        accuracy = bytes.getFloat(8);
        date = new Date((bytes.getInt(12) & 0xFFFFFFFFL) * 1000);
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public Date getDate() {
        return date;
    }
}
