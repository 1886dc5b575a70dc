package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Result of fetching one key from the key backend.
 */
public interface GetKeyCallback extends ApiErrorCallback {

    void onGetKey(OtaKey otaKey);
}
