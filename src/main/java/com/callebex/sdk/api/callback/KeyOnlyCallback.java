/*
 * Receives one required key. The unwrapped result is cast to KeyPayload, and its key is handed to
 * onKeyOnly.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.model.ApiOtaKey;
import com.callebex.sdk.api.response.KeyPayload;
import com.callebex.sdk.api.exception.ApiException;
import com.callebex.sdk.service.api.enumerator.ApiCode;

import retrofit2.Call;
import retrofit2.Response;

/**
 * KeyOnlyCallback object to receive a key result
 */
public abstract class KeyOnlyCallback<E> extends ApiCallback {

    public abstract void onKeyOnly(ApiOtaKey output);

    protected KeyOnlyCallback() {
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

        KeyPayload payload = (KeyPayload) object;
        // Either a null payload or a null key is rejected with ERROR_SDK_NULL_OBJECT. ApiCallback
        // turns this into onError with HTTP_OK, so onKeyOnly always receives a key.
        if ((payload == null) || (payload.getKey() == null)) {
            throw new ApiException("Return object is null", ApiCode.ERROR_SDK_NULL_OBJECT);
        }

        onKeyOnly(payload.getKey());
    }

}
