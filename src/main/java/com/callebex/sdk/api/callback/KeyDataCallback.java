/*
 * Receives an optional key. The unwrapped result is cast to KeyBox, and its key, which may be
 * null, goes to onKeyData.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.model.ApiOtaKey;
import com.callebex.sdk.api.response.KeyBox;
import com.callebex.sdk.api.exception.ApiException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * KeyDataCallback object used to receive a key result,
 * which may be null
 */
public abstract class KeyDataCallback<E> extends ApiCallback {

    public abstract void onKeyData(ApiOtaKey output);

    protected KeyDataCallback() {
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

        KeyBox box = (KeyBox)object;

        // A missing box is replaced by an empty KeyBox. In that case onKeyData gets null instead
        // of an error, unlike the other single-key callbacks.
        if (box == null) {
            box = new KeyBox();
        }

        onKeyData(box.getKey());
    }

}
