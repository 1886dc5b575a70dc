package com.callebex.sdk.csm;

/**
 * The vehicle's kind of energy.
 */
public enum EnergyType {
    FUEL,
    ELECTRIC
}
