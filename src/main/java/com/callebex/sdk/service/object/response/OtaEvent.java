package com.callebex.sdk.service.object.response;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An event of the vehicle: what was done and how it ended.
 */
@Getter
@AllArgsConstructor
public final class OtaEvent {
    private final OtaOperation operation;
    private final OtaState state;
}
