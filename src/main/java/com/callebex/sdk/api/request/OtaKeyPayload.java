/*
 * Builds the JSON body for a key request. The constructor copies dates, ids, vehicle ids, security
 * settings and flags from an OtaKeyRequest. setVehicleSynthesisList adds the syntheses separately,
 * and the getters expose extId and otaId.
 */
package com.callebex.sdk.api.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.api.model.SynthesisRecord;
import com.callebex.sdk.service.object.request.OtaKeyRequest;

import java.util.List;

import org.joda.time.DateTime;

public class OtaKeyPayload {

    @Expose
    @SerializedName("beginDate")
    private DateTime beginDate;

    @Expose
    @SerializedName("endDate")
    private DateTime endDate;

    @Expose
    @SerializedName("extId")
    private String extId;

    /**
     * otaId is written under the JSON key "id".
     */
    @Expose
    @SerializedName("id")
    private Long otaId;

    @Expose
    @SerializedName("vehicleExtId")
    private String vehicleExtId;

    @Expose
    @SerializedName("vehicleId")
    private Long vehicleId;

    @Expose
    @SerializedName("enableNow")
    private Boolean enableNow;

    @Expose
    @SerializedName("security")
    private String security;

    @Expose
    @SerializedName("tokenNbr")
    private Integer tokenNbr;

    @Expose
    @SerializedName("singleShotSecurity")
    private Boolean singleShotSecurity;

    /**
     * The field name differs from its JSON key "syntheses", which is the same key SynthesesRequest
     * uses for its list.
     */
    @Expose
    @SerializedName("syntheses")
    private List<SynthesisRecord> vehicleSynthesisList;

    /**
     * A null request returns early and leaves every copied field null; syntheses can still be
     * added afterwards through the setter.
     */
    public OtaKeyPayload(OtaKeyRequest request) {
        if (request == null) {
            return;
        }

        this.beginDate = request.getBeginDate();
        this.endDate = request.getEndDate();
        this.extId = request.getExtId();
        this.otaId = request.getOtaId();
        this.vehicleExtId = request.getVehicleExtId();
        this.vehicleId = request.getVehicleId();
        this.enableNow = request.isEnableNow();
        this.security = request.getSecurity();
        this.tokenNbr = request.getTokenNbr();
        this.singleShotSecurity = request.isSingleShotSecurity();
    }

    public final void setVehicleSynthesisList(List<SynthesisRecord> vehicleSynthesisList) {
        this.vehicleSynthesisList = vehicleSynthesisList;
    }

    public final String getExtId() {
        return extId;
    }

    public final Long getOtaId() {
        return otaId;
    }
}
