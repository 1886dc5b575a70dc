/*
 * Gson model of a key list under the JSON name keys. KeysCallback uses the setter to put in an
 * empty list when the field is absent.
 */
package com.callebex.sdk.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.api.model.ApiOtaKey;

import java.util.List;

/**
 * Object used to receive a key list
 */
public class KeyList {

    @SerializedName(value = "keys")
    @Expose
    private List<ApiOtaKey> keys;

    public final List<ApiOtaKey> getKeys() {
        return keys;
    }

    public final void setKeys(List<ApiOtaKey> keys) {
        this.keys = keys;
    }

}
