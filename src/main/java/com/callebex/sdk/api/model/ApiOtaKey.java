/*
 * Holds a key record read from JSON: validity dates, identifiers, argument strings, one or more
 * virtual keys, and the vehicle it belongs to along with a synthesis snapshot. Fields are filled
 * only by deserialization and exposed read-only. isSingleShotSecurity turns a missing flag into
 * false.
 */
package com.callebex.sdk.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.joda.time.DateTime;

public class ApiOtaKey {

    @Expose
    @SerializedName("beginDate")
    private DateTime beginDate;

    @Expose
    @SerializedName("endDate")
    private DateTime endDate;

    @Expose
    @SerializedName("extId")
    private String extId;

    /**
     * The JSON key "id" lands in otaId, so the getter name and the wire name differ.
     */
    @Expose
    @SerializedName("id")
    private Long otaId;

    @Expose
    @SerializedName("keyArgs")
    private String keyArgs;

    @Expose
    @SerializedName("keySensitiveArgs")
    private String keySensitiveArgs;

    /**
     * virtualKey and virtualKeys come from separate JSON keys; either may be absent and then reads
     * back as null.
     */
    @Expose
    @SerializedName("virtualKey")
    private ApiVirtualKey virtualKey;

    @Expose
    @SerializedName("virtualKeys")
    private List<ApiVirtualKey> virtualKeys;

    @Expose
    @SerializedName("singleShotSecurity")
    private Boolean singleShotSecurity;

    @Expose
    @SerializedName("mileageLimit")
    private int mileageLimit;

    /**
     * A synthesis can arrive here directly and also nested inside vehicle; the two are
     * deserialized independently of each other.
     */
    @Expose
    @SerializedName("vehicleSynthesis")
    private ApiVehicleSynthesis vehicleSynthesis;

    @Expose
    @SerializedName("vehicle")
    private ApiVehicle vehicle;

    public final DateTime getBeginDate() {
        return beginDate;
    }

    public final DateTime getEndDate() {
        return endDate;
    }

    public final ApiVirtualKey getVirtualKey() {
        return virtualKey;
    }

    public final Long getOtaId() {
        return otaId;
    }

    public final String getExtId() {
        return extId;
    }

    public final ApiVehicle getVehicle() {
        return vehicle;
    }

    public final String getKeyArgs() {
        return keyArgs;
    }

    public final String getKeySensitiveArgs() {
        return keySensitiveArgs;
    }

    public final ApiVehicleSynthesis getVehicleSynthesis() {
        return vehicleSynthesis;
    }

    public final List<ApiVirtualKey> getVirtualKeys() {
        return virtualKeys;
    }

    /**
     * Unboxing a null Boolean would throw, so a missing singleShotSecurity key reads as false. A
     * true or false from JSON passes through unchanged.
     */
    public final boolean isSingleShotSecurity() {
        return singleShotSecurity == null ? false : singleShotSecurity;
    }
}
