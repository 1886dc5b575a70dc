/*
 * Holds a vehicle record read from JSON: identifiers, VIN, brand, model, plate, an enabled flag
 * and a nested synthesis snapshot, all read through final getters.
 */
package com.callebex.sdk.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiVehicle {

    /**
     * id is a boxed Long and may be null when absent, unlike the primitive enabled flag.
     */
    @Expose
    @SerializedName("id")
    private Long id;

    @Expose
    @SerializedName("extId")
    private String extId;

    @Expose
    @SerializedName("vin")
    private String vin;

    @Expose
    @SerializedName("brand")
    private String brand;

    @Expose
    @SerializedName("model")
    private String model;

    @Expose
    @SerializedName("plate")
    private String plate;

    /**
     * This is a primitive boolean, so a missing "enabled" key reads as false rather than null. The
     * field name isEnabled differs from its JSON key.
     */
    @Expose
    @SerializedName("enabled")
    private boolean isEnabled;

    @Expose
    @SerializedName("vehicleSynthesis")
    private ApiVehicleSynthesis vehicleSynthesis;

    public final String getVin() {
        return vin;
    }

    public final Long getId() {
        return id;
    }

    public final String getExtId() {
        return extId;
    }

    public final String getBrand() {
        return brand;
    }

    public final String getModel() {
        return model;
    }

    public final String getPlate() {
        return plate;
    }

    public final ApiVehicleSynthesis getVehicleSynthesis() {
        return vehicleSynthesis;
    }

    public final boolean isEnabled() {
        return isEnabled;
    }
}
