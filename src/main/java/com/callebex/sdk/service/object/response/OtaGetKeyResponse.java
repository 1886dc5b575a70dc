package com.callebex.sdk.service.object.response;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The answer to a request that gives one key read from the backend.
 */
@Getter
@AllArgsConstructor
public final class OtaGetKeyResponse {
    private final OtaKey key;
}
