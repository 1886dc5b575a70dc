package com.callebex.sdk.database;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * The last known values of a vehicle, gathered over its syntheses. Energy is -1 until known.
 */
@Getter
@Setter
@Table(name = "LastVehicleSyntheses")
public class LastVehicleSynthesis extends VehicleValues {

    @Column(name = "Mileage")
    private float mileage;

    @Column(name = "MileageDate")
    private Date mileageDate;

    @Column(name = "Energy")
    private int energy = -1;

    @Column(name = "EnergyDate")
    private Date energyDate;

    @Column(name = "Odometer")
    private Float odometer;

    @Column(name = "LastUpdate")
    private Date lastUpdate;
}
