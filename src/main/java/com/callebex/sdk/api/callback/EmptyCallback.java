/*
 * Callback for calls that return nothing of use. Once the base class accepts the response, onDone
 * fires and the unwrapped result, even null, is ignored.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.exception.ApiException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * ApiCallback object to empty result operations
 *
 */
public abstract class EmptyCallback<E> extends ApiCallback {

    public abstract void onDone();

    protected EmptyCallback() {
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
        // Failures never reach this point; they go to the inherited onError instead.
        onDone();
    }

}
