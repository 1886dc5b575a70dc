/*
 * Holds a snapshot of vehicle state read from JSON: engine, door, charger and warning-lamp states;
 * energy and mileage readings with their unit types; battery voltage; a diagnostic count; and two
 * GPS fixes. Separate capture dates are kept for the whole snapshot, for energy and for mileage,
 * so each reading carries its own date. All fields are read-only after deserialization.
 */
package com.callebex.sdk.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.csm.EnergyType;
import com.callebex.sdk.csm.FuelUnit;
import com.callebex.sdk.csm.OdometerUnit;
import com.callebex.sdk.service.object.DoorsState;

import org.joda.time.DateTime;

public class ApiVehicleSynthesis {

    /**
     * The primitive int and booleans default to 0 and false when their key is absent, so a missing
     * value cannot be told from a real zero or false.
     */
    @Expose
    @SerializedName("activeDtcNumber")
    private int activeDtcNumber;

    @Expose
    @SerializedName("batteryVoltage")
    private Float batteryVoltage;

    @Expose
    @SerializedName("connectedToCharger")
    private boolean connectedToCharger;

    @Expose
    @SerializedName("doorsState")
    private DoorsState doorsState;

    /**
     * energyLevel, batteryVoltage and mileage are boxed and read back as null when absent, so
     * check them before unboxing.
     */
    @Expose
    @SerializedName("energyLevel")
    private Float energyLevel;

    @Expose
    @SerializedName("energyType")
    private EnergyType energyType;

    @Expose
    @SerializedName("engineRunning")
    private boolean engineRunning;

    /**
     * gpsCoordinates and sdkGpsCoordinates come from distinct JSON keys but share the
     * ApiGpsCoordinates type; either may be null.
     */
    @Expose
    @SerializedName("gpsCoordinates")
    private ApiGpsCoordinates gpsCoordinates;

    @Expose
    @SerializedName("lastCaptureDate")
    private DateTime lastCaptureDate;

    @Expose
    @SerializedName("lastEnergyCaptureDate")
    private DateTime lastEnergyCaptureDate;

    @Expose
    @SerializedName("lastMileageCaptureDate")
    private DateTime lastMileageCaptureDate;

    @Expose
    @SerializedName("malfunctionIndicatorLamp")
    private boolean malfunctionIndicatorLamp;

    @Expose
    @SerializedName("mileage")
    private Float mileage;

    /**
     * doorsState, energyType, fuelUnit and odometerUnit are deserialized from their JSON keys into
     * the shown types; a missing key leaves null.
     */
    @Expose
    @SerializedName("fuelUnit")
    private FuelUnit fuelUnit;

    @Expose
    @SerializedName("odometerUnit")
    private OdometerUnit odometerUnit;

    @Expose
    @SerializedName("sdkGpsCoordinates")
    private ApiGpsCoordinates sdkGpsCoordinates;

    public final DateTime getLastCaptureDate() {
        return lastCaptureDate;
    }

    public final ApiGpsCoordinates getGpsCoordinates() {
        return gpsCoordinates;
    }

    public final DoorsState getDoorsState() {
        return doorsState;
    }

    public final boolean isEngineRunning() {
        return engineRunning;
    }

    public final DateTime getLastMileageCaptureDate() {
        return lastMileageCaptureDate;
    }

    public final Float getMileage() {
        return mileage;
    }

    public final DateTime getLastEnergyCaptureDate() {
        return lastEnergyCaptureDate;
    }

    public final Float getEnergyLevel() {
        return energyLevel;
    }

    public final Float getBatteryVoltage() {
        return batteryVoltage;
    }

    public final boolean isConnectedToCharger() {
        return connectedToCharger;
    }

    public final boolean isMalfunctionIndicatorLamp() {
        return malfunctionIndicatorLamp;
    }

    public final EnergyType getEnergyType() {
        return energyType;
    }

    public final FuelUnit getFuelUnit() {
        return fuelUnit;
    }

    public final OdometerUnit getOdometerUnit() {
        return odometerUnit;
    }

    public final int getActiveDtcNumber() {
        return activeDtcNumber;
    }

    public final ApiGpsCoordinates getSdkGpsCoordinates() {
        return sdkGpsCoordinates;
    }
}
