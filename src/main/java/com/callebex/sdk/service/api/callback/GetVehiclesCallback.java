package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaVehicleArrayResponse;

/**
 * Result of fetching a page of vehicles.
 */
public interface GetVehiclesCallback extends ApiErrorCallback {

    void onSuccess(OtaVehicleArrayResponse response);
}
