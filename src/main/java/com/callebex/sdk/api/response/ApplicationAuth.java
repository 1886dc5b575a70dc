/*
 * Gson model of an application authentication reply. Each field is filled from the JSON name in
 * its annotation.
 */
package com.callebex.sdk.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.api.model.KeyReference;

/**
 * Object used to receive the application
 * authentication result
 */
public class ApplicationAuth {

    @SerializedName(value = "applicationKey")
    @Expose
    private String applicationKey;

    @SerializedName(value = "secretApplicationKey")
    @Expose
    private String secretApplicationKey;

    @SerializedName(value = "secretQuestion")
    @Expose
    private String secretQuestion;

    @SerializedName(value = "token")
    @Expose
    private String token;

    @SerializedName(value = "accessDevice")
    @Expose
    private KeyReference accessDevice;

    @SerializedName(value = "serverRsaPublicKey")
    @Expose
    private String serverRsaPublicKey;

    /**
     * The token is the only field with a getter. StringCallback reads it and passes it on; the
     * other fields are deserialized but never read in this class.
     */
    public final String getToken() {
        return token;
    }

}
