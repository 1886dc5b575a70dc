package com.callebex.sdk.service.object.response;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * The last known state of a vehicle, gathered over its syntheses, with the dates its mileage and
 * energy were last read.
 */
@Getter
@Setter
public class OtaLastVehicleData extends OtaVehicleData {
    private Date mileageDate;
    private Date energyDate;
}
