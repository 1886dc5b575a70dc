package com.callebex.sdk.service.object.request;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A request for one page of vehicles.
 */
@Getter
@AllArgsConstructor
public final class OtaVehicleRequest {
    private final int page;
    private final int size;

    /**
     * Pages count from 0 and hold at least one vehicle.
     */
    public boolean isValid() {
        return page >= 0 && size > 0;
    }
}
