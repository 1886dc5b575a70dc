package com.callebex.sdk.service.api.enumerator;

/**
 * How a call to the key backend ended on the network side.
 */
public enum HttpStatus {
    HTTP_OK,
    HTTP_NO_NETWORK,
    HTTP_CLIENT_TIMEOUT,
    HTTP_CONNECTION_FAILED,
    HTTP_UNDEFINED
}
