/*
 * Handles calls whose body is a bare Long with no ApiResult envelope, so there is no server status
 * check and no time offset update. A successful body reaches onSuccess. Empty bodies, non-2xx
 * replies and transport failures go to onError with an HttpStatus and either ERROR_SDK_NULL_OBJECT
 * or UNKNOWN_ERROR.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public abstract class LongCallback implements Callback<Long> {

    public abstract void onSuccess(Long response);

    public abstract void onError(HttpStatus status, ApiCode code);

    @Override
    public void onResponse(Call<Long> call, Response<Long> response) {

        // Retrofit gives a null body on non-2xx replies, so both cases usually meet in the check
        // below.
        Long serverTime = response.body();

        // A non-2xx response is reported with HTTP_UNDEFINED and ERROR_SDK_NULL_OBJECT, an empty
        // body with HTTP_OK.
        if ((serverTime == null) || (!response.isSuccessful())) {
            onError(response.isSuccessful() ? HttpStatus.HTTP_OK : HttpStatus.HTTP_UNDEFINED, ApiCode.ERROR_SDK_NULL_OBJECT);
            return;
        }

        onSuccess(serverTime);
    }

    @Override
    public void onFailure(Call<Long> call, Throwable t) {

        ApiCode code = ApiCode.UNKNOWN_ERROR;
        // Unlike ApiCallback, an unmatched exception gives HTTP_UNDEFINED, and interrupted reads other
        // than timeouts are not mapped.
        HttpStatus status = HttpStatus.HTTP_UNDEFINED;

        if (t != null) {
            // A null throwable keeps HTTP_UNDEFINED. Both connect and unknown-host errors are
            // reported as HTTP_CONNECTION_FAILED.
            if (t instanceof SocketTimeoutException) {

                status = HttpStatus.HTTP_CLIENT_TIMEOUT;
            } else if (t instanceof ConnectException) {

                status = HttpStatus.HTTP_CONNECTION_FAILED;
            } else if (t instanceof UnknownHostException) {

                status = HttpStatus.HTTP_CONNECTION_FAILED;
            }
        }

        onError(status, code);

    }

}
