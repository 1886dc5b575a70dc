/*
 * Adapts ApiCallback for calls whose payload is ignored. A response that passes the base class
 * checks triggers onComplete, and failures reach the inherited onError.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.exception.ApiException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * ActionCallback object used to receive
 * completion of an operation
 */
public abstract class ActionCallback<E> extends ApiCallback {

    public abstract void onComplete();

    protected ActionCallback() {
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
    public final void onSuccess(Object result) throws ApiException {
        // The unwrapped result is discarded, so even a null payload counts as completion.
        onComplete();
    }

}
