package com.callebex.sdk.csm;

/**
 * The unit of the vehicle's mileage.
 */
public enum OdometerUnit {
    KILOMETER,
    MILE
}
