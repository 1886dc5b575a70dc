package com.callebex.sdk.csm;

/**
 * The unit of the vehicle's energy level.
 */
public enum FuelUnit {
    LITER,
    PERCENT
}
