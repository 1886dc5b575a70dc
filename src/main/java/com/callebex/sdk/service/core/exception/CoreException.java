package com.callebex.sdk.service.core.exception;

/**
 * A call that the SDK's state does not allow, such as one made before authentication.
 */
public class CoreException extends RuntimeException {

    public CoreException(String message) {
        super(message);
    }
}
