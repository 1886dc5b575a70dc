/*
 * Builds one action log entry to be sent as JSON. Each setter fills one field and there are no
 * getters, so the object is write-only here. ActionsRequest carries a list of these entries under
 * the "actions" key.
 */
package com.callebex.sdk.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class OtaKeyLog {

    /**
     * Unset boxed ids and strings stay null, and success stays false unless setSuccess is called.
     */
    @Expose
    @SerializedName("datetime")
    private DateTime datetime;

    @Expose
    @SerializedName("keyId")
    private Long keyId;

    @Expose
    @SerializedName("logId")
    private Long logId;

    /**
     * result, inputParams and notes are free-form strings; this class imposes no format on them.
     */
    @Expose
    @SerializedName("result")
    private String result;

    @Expose
    @SerializedName("inputParams")
    private String inputParams;

    @Expose
    @SerializedName("method")
    private String method;

    @Expose
    @SerializedName("sender")
    private String sender;

    @Expose
    @SerializedName("notes")
    private String notes;

    @Expose
    @SerializedName("success")
    private boolean success;

    public final void setDatetime(DateTime datetime) {
        this.datetime = datetime;
    }

    public final void setSender(String sender) {
        this.sender = sender;
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    public final void setInputParams(String inputParams) {
        this.inputParams = inputParams;
    }

    public final void setResult(String result) {
        this.result = result;
    }

    public final void setKeyId(Long keyId) {
        this.keyId = keyId;
    }

    public final void setNotes(String notes) {
        this.notes = notes;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }

    public final void setLogId(Long logId) {
        this.logId = logId;
    }
}
