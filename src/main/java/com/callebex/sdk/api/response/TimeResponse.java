/*
 * Gson model of a time reply. Its time string is read by TimeCallback, which rejects null.
 */
package com.callebex.sdk.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TimeResponse {

    @SerializedName(value = "time")
    @Expose
    private String time;

    public final String getTime() {
        return time;
    }

}
