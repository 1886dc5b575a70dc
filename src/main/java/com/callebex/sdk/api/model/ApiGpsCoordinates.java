/*
 * Holds one GPS fix read from JSON: latitude, longitude, accuracy and capture dates, each bound to
 * its JSON key by the Gson annotations. Nothing here sets the fields; they are filled only by
 * deserialization and read back through the getters.
 */
package com.callebex.sdk.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class ApiGpsCoordinates {

    /**
     * Accuracy, latitude and longitude are boxed Floats, so each reads back as null when its key
     * is absent. Check for null before unboxing any of them.
     */
    @Expose
    @SerializedName("accuracy")
    private Float accuracy;

    @Expose
    @SerializedName("initialCaptureDate")
    private DateTime initialCaptureDate;

    @Expose
    @SerializedName("lastCaptureDate")
    private DateTime lastCaptureDate;

    @Expose
    @SerializedName("latitude")
    private Float latitude;

    @Expose
    @SerializedName("longitude")
    private Float longitude;

    public final DateTime getLastCaptureDate() {
        return lastCaptureDate;
    }

    public final Float getLatitude() {
        return latitude;
    }

    public final Float getLongitude() {
        return longitude;
    }

    public final Float getAccuracy() {
        return accuracy;
    }

}
