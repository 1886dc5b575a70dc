/*
 * Reads the server's time as a single long from the "serverTime" JSON key.
 */
package com.callebex.sdk.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServerTimeResponse {

    /**
     * serverTime starts at 0, so a 0 from getServerTime can mean the key was absent.
     */
    @Expose
    @SerializedName("serverTime")
    private long serverTime = 0L;

    public final long getServerTime() {
        return serverTime;
    }
}
