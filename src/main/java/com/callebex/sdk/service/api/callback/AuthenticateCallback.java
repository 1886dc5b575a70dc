package com.callebex.sdk.service.api.callback;

/**
 * Result of opening a session.
 */
public interface AuthenticateCallback extends ApiErrorCallback {

    void onAuthenticated();
}
