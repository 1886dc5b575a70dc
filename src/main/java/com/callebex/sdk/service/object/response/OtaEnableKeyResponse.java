package com.callebex.sdk.service.object.response;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The answer to a request that gives the key the backend enabled.
 */
@Getter
@AllArgsConstructor
public final class OtaEnableKeyResponse {
    private final OtaKey key;
}
