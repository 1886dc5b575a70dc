/*
 * Builds the JSON body that sends a list of SynthesisRecord entries for one key, identified by its
 * id.
 */
package com.callebex.sdk.api.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.api.model.SynthesisRecord;

import java.util.List;

public class SynthesesRequest {

    /**
     * otaKeyId goes out under the JSON key "id" and the list under "syntheses", the same key
     * OtaKeyPayload uses for its list.
     */
    @Expose
    @SerializedName("id")
    private Long otaKeyId;

    @Expose
    @SerializedName("syntheses")
    private List<SynthesisRecord> vehicleSynthesisList;

    public final void setVehicleSynthesisList(List<SynthesisRecord> vehicleSynthesisList) {
        this.vehicleSynthesisList = vehicleSynthesisList;
    }

    public final void setOtaKeyId(Long otaKeyId) {
        this.otaKeyId = otaKeyId;
    }
}
