package com.callebex.sdk.service.object.response;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The answer to a request that gives the key with the virtual keys the backend generated.
 */
@Getter
@AllArgsConstructor
public final class OtaGeneratedTokenResponse {
    private final OtaKey key;
}
