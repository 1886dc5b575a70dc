package com.callebex.sdk.service.api.enumerator;

/**
 * Error codes of the key backend, as sent in the "error" field of its replies.
 */
public enum ApiCode {
    NO_ERROR(0),
    ACCESS_DENIED(1),
    ERROR_INVALID_AUTH_API_KEY(2),
    ERROR_INVALID_AUTH_TIME_DELAY(3),
    ERROR_SDK_NULL_OBJECT(4),
    UNKNOWN_ERROR(999);

    private final int returnCode;

    ApiCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public int getReturnCode() {
        return returnCode;
    }

    /**
     * The code with this number; a number the SDK doesn't know is an UNKNOWN_ERROR.
     */
    public static ApiCode valueOf(int returnCode) {
        for (ApiCode code : values()) {
            if (code.returnCode == returnCode) {
                return code;
            }
        }
        return UNKNOWN_ERROR;
    }
}
