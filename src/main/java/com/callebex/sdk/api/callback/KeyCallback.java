/*
 * Receives a single key. After the base class unwraps the envelope, onSuccess casts the result to
 * KeyWrapper and passes its key to onKey.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.model.ApiOtaKey;
import com.callebex.sdk.api.response.KeyWrapper;
import com.callebex.sdk.api.exception.ApiException;
import com.callebex.sdk.service.api.enumerator.ApiCode;

import retrofit2.Call;
import retrofit2.Response;

/**
 * KeyCallback object used to receive a key result
 */
public abstract class KeyCallback<E> extends ApiCallback {

    public abstract void onKey(ApiOtaKey output);

    protected KeyCallback() {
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

        KeyWrapper wrapper = (KeyWrapper)object;

        // A missing wrapper or key becomes ERROR_SDK_NULL_OBJECT. The base class catches it and
        // calls onError with HTTP_OK, so onKey is never given null.
        if ((wrapper == null) || (wrapper.getKey() == null)) {
            throw new ApiException("Return object is null", ApiCode.ERROR_SDK_NULL_OBJECT);
        }

        onKey(wrapper.getKey());
    }

}
