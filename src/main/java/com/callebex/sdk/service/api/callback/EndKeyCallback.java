package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Result of ending a key: the ended key.
 */
public interface EndKeyCallback extends ApiErrorCallback {

    void onEndKey(OtaKey otaKey);
}
