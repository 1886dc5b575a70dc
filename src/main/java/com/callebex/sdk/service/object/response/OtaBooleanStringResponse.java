package com.callebex.sdk.service.object.response;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The answer to a request that updates a key: whether it was done, and a message.
 */
@Getter
@AllArgsConstructor
public final class OtaBooleanStringResponse {
    private final boolean success;
    private final String message;
}
