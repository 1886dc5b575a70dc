package com.callebex.sdk.database;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.service.object.DoorsState;
import com.callebex.sdk.service.object.SyncState;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

import java.util.Date;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * A synthesis the vehicle sent, stored with the values read from it (see csm.Synthesis for its
 * bytes), the vehicle's GPS fix, the phone's location and the event it came with. Mileage and
 * energy are -1 when unknown.
 */
@Getter
@Setter
@Table(name = "VehicleSyntheses")
public class VehicleSynthesis extends VehicleValues {

    @Column(name = "RawSynthesis")
    private String rawSynthesis;

    @Column(name = "Key")
    private Key key;

    @Column(name = "SyncState")
    private SyncState syncState;

    @Column(name = "ActionId")
    private int actionId;

    @Column(name = "LastOperation")
    private OtaOperation lastOperation;

    @Column(name = "LastState")
    private OtaState lastState;

    /**
     * As an event set it; without one, as the synthesis tells.
     */
    @Column(name = "DoorsState")
    private DoorsState doorsState;

    @Column(name = "DoorsLocked")
    private boolean doorsLocked;

    @Column(name = "Date")
    private Date date;

    @Column(name = "MileageCurrent")
    private float mileageCurrent = -1;

    @Column(name = "EnergyCurrent")
    private int energyCurrent = -1;

    @Column(name = "GpsLatitude")
    private float gpsLatitude;

    @Column(name = "GpsLongitude")
    private float gpsLongitude;

    @Column(name = "GpsAccuracy")
    private float gpsAccuracy;

    @Column(name = "GpsDate")
    private Date gpsDate;

    @Column(name = "Accuracy")
    private float accuracy;

    @Column(name = "LocationDate")
    private Date locationDate;

    @Column(name = "Latitude")
    private float latitude;

    @Column(name = "Longitude")
    private float longitude;

    /**
     * Also reads the vehicle's values from it.
     */
    public void setRawSynthesis(String rawSynthesis) {
        this.rawSynthesis = rawSynthesis;
        initialize();
    }

    /**
     * Reads the vehicle's values from the raw synthesis, if it is a valid one.
     */
    public void initialize() {
        Synthesis synthesis = new Synthesis(rawSynthesis);
        if (!synthesis.isSynthesisValid()) {
            return;
        }
        date = synthesis.getDate();
        mileageCurrent = synthesis.getMileage();
        energyCurrent = synthesis.getEnergy();
        setOdometerUnit(synthesis.getOdometerUnit());
        setEnergyType(synthesis.getEnergyType());
        setFuelUnit(synthesis.getFuelUnit());
        setEngineRunning(synthesis.isEngineRunning());
        doorsLocked = synthesis.isDoorsLocked();
        setBatteryVoltage(synthesis.getBatteryVoltage());
        setActiveDtcErrorCode(synthesis.getActiveDtcErrorCode());
        setConnectedToLoader(synthesis.isConnectedToLoader());
        setMalfunctionIndicatorLamp(synthesis.isMalfunctionIndicatorLamp());
        setEcoState(synthesis.getEcoState());
        setEcoScore(synthesis.getEcoScore());
        setTripScore(synthesis.getTripScore());
        setDrivingScore(synthesis.getDrivingScore());
        setConsumption(synthesis.getConsumption());
        setConsumed(synthesis.getConsumed());
        setAverageConsumption(synthesis.getAverageConsumption());
    }

    /**
     * The vehicle's values are columns of this row.
     */
    public VehicleSynthesis getVehicleData() {
        return this;
    }

    public DateTime getDate() {
        return date != null ? new DateTime(date) : null;
    }

    public Float getOdometer() {
        return mileageCurrent >= 0 ? mileageCurrent : null;
    }

    public DoorsState getDoorsState() {
        if (doorsState != null) {
            return doorsState;
        }
        return doorsLocked ? DoorsState.LOCKED : DoorsState.UNLOCKED;
    }
}
