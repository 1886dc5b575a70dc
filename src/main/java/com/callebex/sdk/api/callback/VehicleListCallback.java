/*
 * Delivers vehicles and used vehicle ids. The unwrapped result is cast to VehicleListResponse, and
 * both of its lists go to onVehicleLists.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.model.ApiVehicle;
import com.callebex.sdk.api.response.VehicleListResponse;
import com.callebex.sdk.api.exception.ApiException;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * VehicleListCallback object used to receive vehicle list
 */
public abstract class VehicleListCallback<E> extends ApiCallback {

    public abstract void onVehicleLists(List<ApiVehicle> vehicles, List<Long> used);

    protected VehicleListCallback() {
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        super.onFailure(call, t);
    }

    @Override
    public void onResponse(Call call, Response response) {
        super.onResponse(call, response);
    }

    @Override
    public final void onSuccess(Object object) throws ApiException {

        VehicleListResponse lists = (VehicleListResponse)object;

        // A missing response or missing vehicle list yields two empty lists, not an error. When
        // vehicles are present, the used list is passed on as is and may be null.
        if ((lists == null) || (lists.getVehicles() == null)) {
            onVehicleLists(new ArrayList<ApiVehicle>(), new ArrayList<Long>());
            return;
        }

        onVehicleLists(lists.getVehicles(), lists.getUsedVehicles());
    }

}
