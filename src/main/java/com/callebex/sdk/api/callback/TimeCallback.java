/*
 * Delivers a time string from the server. The result is cast to TimeResponse and its time reaches
 * onTime. A missing object or missing time is reported as ERROR_SDK_NULL_OBJECT.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.response.TimeResponse;
import com.callebex.sdk.api.exception.ApiException;
import com.callebex.sdk.service.api.enumerator.ApiCode;

import retrofit2.Call;
import retrofit2.Response;

/**
 * TimeCallback object to receive a time result
 */
public abstract class TimeCallback<E> extends ApiCallback {

    public abstract void onTime(String time);

    // Unauthenticated responses are not reported as errors
    protected TimeCallback() {
        // Any byte selects the lenient ApiCallback constructor. Device disconnect and nonzero API
        // codes still fail.
        super((byte) 0);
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
        TimeResponse response = (TimeResponse) object;
        if ((response == null) || (response.getTime() == null)) {
            throw new ApiException("Object time is null", ApiCode.ERROR_SDK_NULL_OBJECT);
        }
        onTime(response.getTime());
    }

}
