/*
 * Carries a page number and a page size for a paged request, each readable and writable.
 */
package com.callebex.sdk.api.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PageRequest {

    /**
     * Both values are stored as given with no range check, and an unset field serializes as 0.
     */
    @Expose
    @SerializedName("page")
    private int page;

    @Expose
    @SerializedName("size")
    private int size;

    public final int getPage() {
        return page;
    }

    public final void setPage(int page) {
        this.page = page;
    }

    public final int getSize() {
        return size;
    }

    public final void setSize(int size) {
        this.size = size;
    }
}
