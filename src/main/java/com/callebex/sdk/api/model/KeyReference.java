/*
 * Pairs a key's external id with its numeric id as public fields bound to JSON keys.
 */
package com.callebex.sdk.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KeyReference {

    @Expose
    @SerializedName("extId")
    public String extId;

    /**
     * id is a primitive long, so an absent id reads as 0.
     */
    @Expose
    @SerializedName("id")
    public long id;
}
