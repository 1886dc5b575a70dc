/*
 * Gson model holding one optional key under the JSON name key. KeyDataCallback reads it and
 * accepts a null key.
 */
package com.callebex.sdk.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.api.model.ApiOtaKey;

public class KeyBox {

    @SerializedName(value = "key")
    @Expose
    private ApiOtaKey key;

    public final ApiOtaKey getKey() {
        return key;
    }

}
