package com.callebex.sdk.api;

import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

/**
 * Result of a VehicleKeyApi call, delivered on the main thread: the backend's data, or how the
 * call failed.
 */
public interface ApiResponseCallback<T> {

    void onSuccess(T result);

    void onError(HttpStatus status, ApiCode code);
}
