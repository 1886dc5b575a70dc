/*
 * Gson model wrapping one key under the JSON name key. KeyValueCallback unwraps it and fails when
 * the key is null.
 */
package com.callebex.sdk.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.api.model.ApiOtaKey;

public class KeyContainer {

    @SerializedName(value = "key")
    @Expose
    private ApiOtaKey key;

    public final ApiOtaKey getKey() {
        return key;
    }

}
