package com.callebex.sdk.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.database.Vehicle;

/**
 * Object to receive Vehicle response
 *
 * @see Vehicle
 */
public class VehicleResponse {
    /**
     * Only Gson reflection fills this field, and no accessor reads it.
     */
    @SerializedName(value = "vehicle")
    @Expose
    private Vehicle vehicle;
}
