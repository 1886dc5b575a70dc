/*
 * Gson model of the vehicle list reply. The vehicleList field holds vehicle models and
 * usedVehicleList holds numeric ids. VehicleListCallback reads both and treats a missing vehicle
 * list as empty.
 */
package com.callebex.sdk.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.api.model.ApiVehicle;

import java.util.List;

public class VehicleListResponse {

    @SerializedName(value = "vehicleList")
    @Expose
    private List<ApiVehicle> vehicles;

    @SerializedName(value = "usedVehicleList")
    @Expose
    private List<Long> usedVehicles;

    public final List<ApiVehicle> getVehicles() {
        return vehicles;
    }

    public final List<Long> getUsedVehicles() {
        return usedVehicles;
    }

}
