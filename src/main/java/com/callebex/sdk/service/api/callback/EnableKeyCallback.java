package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Result of enabling a key: the key with its virtual keys.
 */
public interface EnableKeyCallback extends ApiErrorCallback {

    void onEnableKey(OtaKey otaKey);
}
