/*
 * Receives one required key. The unwrapped result is cast to KeyContainer, and its key is passed
 * to onKeyValue.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.model.ApiOtaKey;
import com.callebex.sdk.api.response.KeyContainer;
import com.callebex.sdk.api.exception.ApiException;
import com.callebex.sdk.service.api.enumerator.ApiCode;

import retrofit2.Call;
import retrofit2.Response;

/**
 * KeyValueCallback object used to receive a key result
 */
public abstract class KeyValueCallback<E> extends ApiCallback {

    public abstract void onKeyValue(ApiOtaKey output);

    protected KeyValueCallback() {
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

        KeyContainer container = (KeyContainer) object;

        // If the container or its key is missing, ERROR_SDK_NULL_OBJECT is thrown. The base class
        // reports it as onError with HTTP_OK, so onKeyValue is not called with null.
        if ((container == null) || (container.getKey() == null)) {
            throw new ApiException("Return object is null", ApiCode.ERROR_SDK_NULL_OBJECT);
        }

        onKeyValue(container.getKey());
    }

}
