/*
 * Delivers a key list. The unwrapped result is cast to KeyList, and its keys go to onKeys, which
 * is never given null.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.model.ApiOtaKey;
import com.callebex.sdk.api.response.KeyList;
import com.callebex.sdk.api.exception.ApiException;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * KeysCallback object used to receive a key list
 */
public abstract class KeysCallback<E> extends ApiCallback {

    public abstract void onKeys(List<ApiOtaKey> result);

    protected KeysCallback() {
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

        KeyList keyList = (KeyList)object;

        // A missing KeyList and a missing keys field both fall back to an empty list. An absent
        // list therefore reads as no keys rather than as an error.
        if (keyList == null) {
            keyList = new KeyList();
        }

        if (keyList.getKeys() == null) {
            keyList.setKeys(new ArrayList<ApiOtaKey>());
        }

        onKeys(keyList.getKeys());
    }

}
