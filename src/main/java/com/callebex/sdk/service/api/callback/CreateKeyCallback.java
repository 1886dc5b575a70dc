package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Result of creating a key on the key backend.
 */
public interface CreateKeyCallback extends ApiErrorCallback {

    void onKeyCreated(OtaKey otaKey);
}
