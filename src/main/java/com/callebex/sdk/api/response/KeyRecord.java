/*
 * Gson model holding one database Key under the JSON name key, with no accessor.
 */
package com.callebex.sdk.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.database.Key;

public class KeyRecord {

    @SerializedName(value = "key")
    @Expose
    private Key key;

}
