/*
 * Extracts the token from an application authentication result. The unwrapped result is cast to
 * ApplicationAuth, and its token goes to onString.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.response.ApplicationAuth;
import com.callebex.sdk.api.exception.ApiException;
import com.callebex.sdk.service.api.enumerator.ApiCode;

import retrofit2.Call;
import retrofit2.Response;

/**
 * StringCallback object used to receive
 * the token of an application authentication result
 */
public abstract class StringCallback<E> extends ApiCallback {

    public abstract void onString(String result);

    protected StringCallback() {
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

        ApplicationAuth auth = (ApplicationAuth) object;

        // Only a missing auth object fails, as ERROR_SDK_NULL_OBJECT through onError. A null token
        // inside it is still passed to onString.
        if (auth == null) {
            throw new ApiException("Return object is null", ApiCode.ERROR_SDK_NULL_OBJECT);
        }

        onString(auth.getToken());
    }

}
