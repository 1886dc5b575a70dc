package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

/**
 * Where a key backend call fails: the HTTP status and the backend's code.
 */
public interface ApiErrorCallback {

    void onApiError(HttpStatus httpStatus, ApiCode apiCode);
}
