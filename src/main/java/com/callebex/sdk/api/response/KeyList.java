package com.callebex.sdk.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.api.data.model.ApiKey;

import java.util.List;

/**
 * Object used to receive a key list
 */
public class KeyList {

    @SerializedName(value = "keys")
    @Expose
    private List<ApiKey> keys;

    public final List<ApiKey> getKeys() {
        return keys;
    }

    /**
     * KeysCallback uses this to replace a missing list with an empty one, so callers never receive
     * null.
     */
    public final void setKeys(List<ApiKey> keys) {
        this.keys = keys;
    }

}
