package com.callebex.sdk.service.core.callback;

import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Called on the main thread once the key is the one in use.
 */
public interface SwitchToKeyCallback {

    void onKeySwitched(OtaKey otaKey);
}
