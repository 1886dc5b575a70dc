/*
 * Holds the result of an authentication call read from JSON, converting its numeric error into an
 * ApiCode on each getApiCode call.
 */
package com.callebex.sdk.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.service.api.enumerator.ApiCode;

public class AuthResponse {

    @Expose
    @SerializedName("authenticated")
    private boolean authenticated;

    @Expose
    @SerializedName("disconnectDevice")
    private boolean disconnectDevice;

    /**
     * errorCode starts at 999 and message starts as empty text. When the object is built through
     * its no-argument constructor, a response without these keys keeps those starting values.
     */
    @Expose
    @SerializedName("error")
    private int errorCode = 999;

    @Expose
    @SerializedName("message")
    private String message = "";

    /**
     * The conversion runs on every call rather than storing the enum, so the code-to-enum mapping
     * lives only in ApiCode.valueOf.
     */
    public final ApiCode getApiCode() {
        return ApiCode.valueOf(errorCode);
    }

    public final String getMessage() {
        return message;
    }

    public final boolean isDisconnectDevice() {
        return disconnectDevice;
    }

    public final boolean isAuthenticated() {
        return authenticated;
    }
}
