package com.callebex.sdk.csm;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The vehicle's box asking for its clock to be set: the flag it sent, the random the key backend
 * encrypts the time with, and whether its clock was still set.
 */
@Getter
@AllArgsConstructor
public final class RtcTime {
    private final Byte action;
    private final String random;
    private final boolean timeSet;
}
