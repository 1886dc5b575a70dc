/*
 * Holds one virtual key read from JSON: two token parts, Bluetooth name and address, an index, and
 * the random and t2 strings, all read-only through getters.
 */
package com.callebex.sdk.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiVirtualKey {

    /**
     * Token strings are kept exactly as received; this class does no parsing or format checking on
     * them.
     */
    @Expose
    @SerializedName("tokenPart1")
    private String tokenPart1;

    @Expose
    @SerializedName("tokenPart2")
    private String tokenPart2;

    @Expose
    @SerializedName("bluetoothName")
    private String bluetoothName;

    @Expose
    @SerializedName("bluetoothMacAddress")
    private String bluetoothMacAddress;

    /**
     * index is a boxed Integer, so a missing key reads as null and getIndex can return null.
     * Unboxing that into an int would throw.
     */
    @Expose
    @SerializedName("index")
    private Integer index;

    @Expose
    @SerializedName("random")
    private String random;

    @Expose
    @SerializedName("t2")
    private String t2;

    public final String getTokenPart1() {
        return tokenPart1;
    }

    public final String getTokenPart2() {
        return tokenPart2;
    }

    public final String getBluetoothName() {
        return bluetoothName;
    }

    public final String getBluetoothMacAddress() {
        return bluetoothMacAddress;
    }

    public final String getRandom() {
        return random;
    }

    public final String getT2() {
        return t2;
    }

    public final Integer getIndex() {
        return index;
    }
}
