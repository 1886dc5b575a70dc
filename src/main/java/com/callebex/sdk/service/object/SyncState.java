package com.callebex.sdk.service.object;

/**
 * Whether a stored synthesis or log entry still has to be sent to the key backend.
 */
public enum SyncState {
    NEW
}
