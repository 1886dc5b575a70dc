/*
 * Receives one required key. The unwrapped result is cast to KeyEnvelope, and its key is forwarded
 * to onKeyResult.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.model.ApiOtaKey;
import com.callebex.sdk.api.response.KeyEnvelope;
import com.callebex.sdk.api.exception.ApiException;
import com.callebex.sdk.service.api.enumerator.ApiCode;

import retrofit2.Call;
import retrofit2.Response;

/**
 * KeyResultCallback object used to receive a key result
 */
public abstract class KeyResultCallback<E> extends ApiCallback {

    public abstract void onKeyResult(ApiOtaKey output);

    protected KeyResultCallback() {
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

        KeyEnvelope envelope = (KeyEnvelope) object;

        // A null envelope or null key raises ERROR_SDK_NULL_OBJECT. ApiCallback catches it and
        // reports onError with HTTP_OK, so onKeyResult only ever gets a non-null key.
        if ((envelope == null) || (envelope.getKey() == null)) {
            throw new ApiException("Return object is null", ApiCode.ERROR_SDK_NULL_OBJECT);
        }

        onKeyResult(envelope.getKey());
    }

}
