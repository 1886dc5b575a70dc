/*
 * Wraps a list of OtaKeyLog entries under the "actions" JSON key for sending.
 */
package com.callebex.sdk.api.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.api.model.OtaKeyLog;

import java.util.List;

public class ActionsRequest {

    @Expose
    @SerializedName("actions")
    private List<OtaKeyLog> actions;

    /**
     * Stores the caller's list reference as is, so later changes to that list show up in what gets
     * serialized.
     */
    public final void setActions(List<OtaKeyLog> actions) {
        this.actions = actions;
    }
}
