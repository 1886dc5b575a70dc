/*
 * Receives the backend's answer to a key update, its success flag and message, or an API error.
 */
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaBooleanStringResponse;

/**
 * Result of updating a key.
 */
public interface UpdateKeyCallback extends ApiErrorCallback {

    void onSuccess(OtaBooleanStringResponse response);
}
