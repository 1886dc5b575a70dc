package com.callebex.sdk.service.object.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The keys of this access device, as the backend lists them.
 */
@Getter
@AllArgsConstructor
public final class OtaOtaKeyResponseArray {
    private final List<OtaKey> keys;
}
