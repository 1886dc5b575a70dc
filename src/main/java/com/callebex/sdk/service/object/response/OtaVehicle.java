package com.callebex.sdk.service.object.response;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A vehicle as the key backend knows it.
 */
@Getter
@AllArgsConstructor
public class OtaVehicle {
    private final Long otaId;
    private final String extId;
    private final String vin;
    private final String brand;
    private final String model;
    private final String plate;
    private final boolean enabled;
}
