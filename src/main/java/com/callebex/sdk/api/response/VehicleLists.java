/*
 * Gson model with the same JSON field names as VehicleListResponse, but holding database Vehicle
 * entries. It has no accessors.
 */
package com.callebex.sdk.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.database.Vehicle;

import java.util.List;

/**
 * Object to receive a vehicle list response
 */
public class VehicleLists {
    @SerializedName(value = "vehicleList")
    @Expose
    private List<Vehicle> vehicles;

    @SerializedName(value = "usedVehicleList")
    @Expose
    private List<Long> usedVehicles;
}
