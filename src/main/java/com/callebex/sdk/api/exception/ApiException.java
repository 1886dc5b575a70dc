package com.callebex.sdk.api.exception;

import com.callebex.sdk.service.api.enumerator.ApiCode;

/**
 * An error that the key backend reported in its reply, with its code.
 */
public class ApiException extends Exception {

    private final ApiCode apiCode;

    public ApiException(String message, ApiCode apiCode) {
        super(message);
        this.apiCode = apiCode;
    }

    public ApiCode getApiCode() {
        return apiCode;
    }
}
