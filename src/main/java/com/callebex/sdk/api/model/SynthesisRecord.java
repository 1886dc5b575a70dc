/*
 * Builds one vehicle synthesis entry to be sent as JSON. It holds an action with its result,
 * operation code and state, a rolling event id, a BLE capture flag, the raw synthesis text, and
 * two GPS fixes: one from the vehicle and one from the phone. Only setters exist, so the caller
 * fills the record and it is read back only through serialization. Both SynthesesRequest and
 * OtaKeyPayload carry lists of these under the "syntheses" key.
 */
package com.callebex.sdk.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class SynthesisRecord {

    @Expose
    @SerializedName("action")
    private String action;

    /**
     * eventRollingId is a primitive int and goes out as 0 unless set.
     */
    @Expose
    @SerializedName("eventRollingId")
    private int eventRollingId;

    /**
     * The GPS values are primitive floats, so an unset coordinate or accuracy is sent as 0 rather
     * than omitted. A position of 0,0 therefore cannot be told apart from no fix.
     */
    @Expose
    @SerializedName("gpsAccuracy")
    private float gpsAccuracy;

    @Expose
    @SerializedName("gpsCaptureDate")
    private DateTime gpsCaptureDate;

    @Expose
    @SerializedName("gpsLatitude")
    private float gpsLatitude;

    @Expose
    @SerializedName("gpsLongitude")
    private float gpsLongitude;

    /**
     * isBleCaptured is written under the same JSON key, while its setter is named setBleCaptured.
     */
    @Expose
    @SerializedName("isBleCaptured")
    private boolean isBleCaptured;

    @Expose
    @SerializedName("operationCode")
    private String operationCode;

    @Expose
    @SerializedName("operationState")
    private String operationState;

    @Expose
    @SerializedName("result")
    private String result;

    /**
     * Fields named phone* are written under sdkGps* JSON keys. Renaming a field does not change
     * its wire name; only the annotation does.
     */
    @Expose
    @SerializedName("sdkGpsAccuracy")
    private float phoneGpsAccuracy;

    @Expose
    @SerializedName("sdkGpsCaptureDate")
    private DateTime phoneGpsCaptureDate;

    @Expose
    @SerializedName("sdkGpsLatitude")
    private float phoneGpsLatitude;

    @Expose
    @SerializedName("sdkGpsLongitude")
    private float phoneGpsLongitude;

    /**
     * The raw synthesis text is sent as given; nothing here derives it from the other fields.
     */
    @Expose
    @SerializedName("rawSynthesis")
    private String rawSynthesis;

    public final void setRawSynthesis(String rawSynthesis) {
        this.rawSynthesis = rawSynthesis;
    }

    public final void setEventRollingId(int eventRollingId) {
        this.eventRollingId = eventRollingId;
    }

    public final void setGpsLatitude(float gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    public final void setGpsLongitude(float gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }

    public final void setGpsCaptureDate(DateTime gpsCaptureDate) {
        this.gpsCaptureDate = gpsCaptureDate;
    }

    public final void setBleCaptured(boolean bleCaptured) {
        isBleCaptured = bleCaptured;
    }

    public final void setOperationCode(String operationCode) {
        this.operationCode = operationCode;
    }

    public final void setOperationState(String operationState) {
        this.operationState = operationState;
    }

    public final void setAction(String action) {
        this.action = action;
    }

    public final void setResult(String result) {
        this.result = result;
    }

    public final void setPhoneGpsLatitude(float phoneGpsLatitude) {
        this.phoneGpsLatitude = phoneGpsLatitude;
    }

    public final void setPhoneGpsLongitude(float phoneGpsLongitude) {
        this.phoneGpsLongitude = phoneGpsLongitude;
    }

    public final void setPhoneGpsAccuracy(float phoneGpsAccuracy) {
        this.phoneGpsAccuracy = phoneGpsAccuracy;
    }

    public final void setPhoneGpsCaptureDate(DateTime phoneGpsCaptureDate) {
        this.phoneGpsCaptureDate = phoneGpsCaptureDate;
    }
}
