/*
 * Declares the columns that VehicleSynthesis and LastVehicleSynthesis share. Because it has no
 * table of its own, each subclass's table carries these columns, and
 * DataConverter.setVehicleValues copies most of them out.
 */
package com.callebex.sdk.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.callebex.sdk.csm.EnergyType;
import com.callebex.sdk.csm.FuelUnit;
import com.callebex.sdk.csm.OdometerUnit;

import lombok.Getter;
import lombok.Setter;

/**
 * The values of a vehicle that both a synthesis and the vehicle's last synthesis keep.
 */
@Getter
@Setter
public abstract class VehicleValues extends Model {

    /**
     * Vehicle.getSynthesisList and getLastVehicleSynthesis query this column.
     */
    @Column(name = "Vehicle")
    private Vehicle vehicle;

    /**
     * Stays null until a valid synthesis is read.
     */
    @Column(name = "OdometerUnit")
    private OdometerUnit odometerUnit;

    @Column(name = "EnergyType")
    private EnergyType energyType;

    @Column(name = "FuelUnit")
    private FuelUnit fuelUnit;

    @Column(name = "EngineRunning")
    private boolean engineRunning;

    @Column(name = "BatteryVoltage")
    private float batteryVoltage;

    /**
     * The number of active fault codes, 0 to 255, read from one unsigned byte.
     */
    @Column(name = "ActiveDtcErrorCode")
    private int activeDtcErrorCode;

    @Column(name = "ConnectedToLoader")
    private boolean connectedToLoader;

    @Column(name = "MalfunctionIndicatorLamp")
    private boolean malfunctionIndicatorLamp;

    /**
     * Null when the synthesis's eco byte is 0.
     */
    @Column(name = "EcoState")
    private Integer ecoState;

    /**
     * The scores are unsigned bytes, 0 to 255.
     */
    @Column(name = "EcoScore")
    private int ecoScore;

    @Column(name = "TripScore")
    private int tripScore;

    @Column(name = "DrivingScore")
    private int drivingScore;

    /**
     * Block 2 floats read as 0 when the synthesis has only block 1, because missing bytes read as
     * 0.
     */
    @Column(name = "Consumption")
    private float consumption;

    @Column(name = "Consumed")
    private float consumed;

    @Column(name = "AverageConsumption")
    private float averageConsumption;
}
