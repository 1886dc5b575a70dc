/*
 * A mutable holder of one vehicle state reading. Lombok generates a getter and setter for every
 * field and no constructor is declared, so a new instance holds zero, false and null values until
 * each setter is called.
 */
package com.callebex.sdk.service.object.response;

import com.callebex.sdk.csm.EnergyType;
import com.callebex.sdk.csm.FuelUnit;
import com.callebex.sdk.csm.OdometerUnit;
import com.callebex.sdk.service.object.DoorsState;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * The state of a vehicle as one synthesis reported it. Mileage and energy are -1 when unknown.
 */
@Getter
@Setter
public class OtaVehicleData {
    private Date date;
    private float mileage;
    private int energy;
    private EnergyType energyType;
    private FuelUnit fuelUnit;
    private OdometerUnit odometerUnit;
    private boolean engineRunning;
    private DoorsState doorsState;
    private float batteryVoltage;
    private int activeDtcErrorCode;
    private boolean connectedToLoader;
    private boolean malfunctionIndicatorLamp;
    private float latitude;
    private float longitude;
}
