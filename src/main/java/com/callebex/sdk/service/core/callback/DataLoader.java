package com.callebex.sdk.service.core.callback;

/**
 * Receives data read from the SDK's database off the caller's thread.
 */
public interface DataLoader<T> {

    void onDataLoaded(T data);
}
