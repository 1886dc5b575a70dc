/*
 * Builds the JSON body for opening a session. The constructor copies only apiKey, deviceToken and
 * secretKey from an OtaSessionRequest, and setLocale adds the locale. The other fields have no
 * setter here and stay null.
 */
package com.callebex.sdk.api.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.service.object.request.OtaSessionRequest;

public class OtaSessionPayload {

    @Expose
    @SerializedName("appId")
    private String appId;

    @Expose
    @SerializedName("deviceRsaPublicKey")
    private String deviceRsaPublicKey;

    @Expose
    @SerializedName("deviceUuid")
    private String deviceUuid;

    @Expose
    @SerializedName("locale")
    private String locale;

    @Expose
    @SerializedName("pushDeviceId")
    private String pushDeviceId;

    @Expose
    @SerializedName("secretResponse")
    private String secretResponse;

    @Expose
    @SerializedName("tokenApi")
    private String tokenApi;

    @Expose
    @SerializedName("userExtId")
    private String userExtId;

    @Expose
    @SerializedName("userId")
    private Long userId;

    @Expose
    @SerializedName("apiKey")
    private String apiKey;

    @Expose
    @SerializedName("deviceToken")
    private String deviceToken;

    @Expose
    @SerializedName("secretKey")
    private String secretKey;

    public OtaSessionPayload(OtaSessionRequest request) {
        // A null request returns early and leaves apiKey, deviceToken and secretKey null;
        // setLocale still works afterwards.
        if (request == null) {
            return;
        }

        this.apiKey = request.getApiKey();
        this.deviceToken = request.getDeviceToken();
        this.secretKey = request.getSecretKey();
    }

    public final void setLocale(String locale) {
        this.locale = locale;
    }
}
