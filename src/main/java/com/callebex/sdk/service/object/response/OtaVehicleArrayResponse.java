package com.callebex.sdk.service.object.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One page of the vehicles the backend lists, with the ids of those already used by a key.
 */
@Getter
@AllArgsConstructor
public final class OtaVehicleArrayResponse {
    private final List<OtaVehicle> vehicles;
    private final List<Long> usedVehicleIds;
}
