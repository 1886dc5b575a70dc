/*
 * Decodes the vehicle's event byte into an operation and a state by enum ordinal, and builds
 * unsaved VehicleSynthesis rows from a box synthesis and GPS fix. A successful lock or unlock
 * event overrides the doors state read from the synthesis.
 */
package com.callebex.sdk.core.converter;

import com.callebex.sdk.csm.GpsPosition;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.object.DoorsState;
import com.callebex.sdk.service.object.response.OtaEvent;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

/**
 * Reads the vehicle's event bytes (see csm.EventValue) and syntheses.
 */
public final class EventByteUtil {

    private EventByteUtil() {
    }

    public static OtaOperation toOperation(byte eventByte) {
        // The mask keeps four bits even though a negative byte sign-extends when shifted. For
        // example, 0x21 gives operation 2 and 0xF1 gives 15. Codes past the enum's size fall back
        // to UNKNOWN.
        int code = (eventByte >> 4) & 0x0F;
        return code < OtaOperation.values().length ? OtaOperation.values()[code] : OtaOperation.UNKNOWN;
    }

    public static OtaState toState(byte eventByte) {
        // The low nibble indexes OtaState's ordinals, so reordering that enum changes how every
        // event is read.
        int code = eventByte & 0x0F;
        return code < OtaState.values().length ? OtaState.values()[code] : OtaState.UNKNOWN;
    }

    public static OtaEvent toEvent(byte eventByte) {
        return new OtaEvent(toOperation(eventByte), toState(eventByte));
    }

    /**
     * Doors locked or unlocked by this event, else as the synthesis tells.
     */
    public static DoorsState toDoorsState(VehicleSynthesis vehicleState, byte eventByte) {
        // vehicleState is only read when the event is not an OK lock or unlock, so it must be
        // non-null then.
        if (toState(eventByte) == OtaState.OK && toOperation(eventByte) == OtaOperation.LOCK_DOORS) {
            return DoorsState.LOCKED;
        } else if (toState(eventByte) == OtaState.OK && toOperation(eventByte) == OtaOperation.UNLOCK_DOORS) {
            return DoorsState.UNLOCKED;
        }
        return vehicleState.getDoorsState();
    }

    public static VehicleSynthesis toVehicleSynthesis(Synthesis synthesis, GpsPosition gpsPosition) {
        // setRawSynthesis parses the values at once. An invalid synthesis leaves mileage and
        // energy at -1 and the date null, and no key or vehicle is set.
        VehicleSynthesis vehicleSynthesis = new VehicleSynthesis();
        vehicleSynthesis.setRawSynthesis(synthesis.getRawSynthesis());
        // Without a fix, the GPS columns stay at 0 and null.
        if (gpsPosition != null) {
            vehicleSynthesis.setGpsLatitude(gpsPosition.getLatitude());
            vehicleSynthesis.setGpsLongitude(gpsPosition.getLongitude());
            vehicleSynthesis.setGpsAccuracy(gpsPosition.getAccuracy());
            vehicleSynthesis.setGpsDate(gpsPosition.getDate());
        }
        return vehicleSynthesis;
    }
}
