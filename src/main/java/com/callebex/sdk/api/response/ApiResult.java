package com.callebex.sdk.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.api.model.AuthResponse;
import com.callebex.sdk.api.model.ServerTimeResponse;

/**
 * Gson model of the common reply envelope that ApiCallback unwraps. The result field holds the
 * call-specific payload of type E, serverError the authentication and API code block, and
 * serverInformation the server clock.
 */
public class ApiResult<E> {

    @SerializedName(value = "result")
    @Expose
    private E otaResult;

    @SerializedName(value = "serverError")
    @Expose
    private AuthResponse serverError;

    @SerializedName(value = "serverInformation")
    @Expose
    private ServerTimeResponse serverInformation;

    /**
     * Returns null when the reply had no result field. Each payload subclass decides whether that
     * is an error.
     */
    public final E getResult() {
        return otaResult;
    }

    public final AuthResponse getServerError() {
        return serverError;
    }

    public final ServerTimeResponse getServerInformation() {
        return serverInformation;
    }

}
