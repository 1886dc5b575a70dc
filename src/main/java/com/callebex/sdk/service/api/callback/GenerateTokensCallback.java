package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaGeneratedTokenResponse;

/**
 * Result of generating virtual keys: the key with all its virtual keys.
 */
public interface GenerateTokensCallback extends ApiErrorCallback {

    void onSuccess(OtaGeneratedTokenResponse response);
}
