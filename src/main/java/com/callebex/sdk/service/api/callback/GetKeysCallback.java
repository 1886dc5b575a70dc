package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaOtaKeyResponseArray;

/**
 * Result of fetching every key of this access device.
 */
public interface GetKeysCallback extends ApiErrorCallback {

    void onSuccess(OtaOtaKeyResponseArray response);
}
