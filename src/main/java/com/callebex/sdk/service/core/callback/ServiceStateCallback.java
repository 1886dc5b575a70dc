package com.callebex.sdk.service.core.callback;

import com.callebex.sdk.service.CalleBexService;

/**
 * Hands the running SDK service to whoever waits for it.
 */
public interface ServiceStateCallback {

    void onServiceReady(CalleBexService service);
}
