/*
 * Base Retrofit callback that unwraps the ApiResult envelope, checks its server status block and
 * hands the inner result to a subclass's onSuccess, or reports a status and code through onError.
 * Each complete envelope with a nonzero server time also refreshes the shared
 * VehicleKeyApi.timeOffset. Transport failures are mapped to an HttpStatus with code
 * UNKNOWN_ERROR. Subclasses pick strict or lenient authentication handling by the constructor they
 * call.
 */
package com.callebex.sdk.api.callback;

import android.util.Log;

import com.callebex.sdk.api.VehicleKeyApi;
import com.callebex.sdk.api.model.AuthResponse;
import com.callebex.sdk.api.model.ServerTimeResponse;
import com.callebex.sdk.api.response.ApiResult;
import com.callebex.sdk.api.exception.ApiException;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;

abstract class ApiCallback<K, E> implements Callback<E> {


    protected ApiCallback() {
    }

    /**
     * Any byte value selects lenient mode. The field initializer runs before this body, so the
     * false set here replaces the default true.
     */
    protected ApiCallback(byte i) {
        this.strictErrors = false;
    }

    // When set, an unauthenticated response is reported as an error
    private boolean strictErrors = true;

    @Override
    public void onResponse(Call<E> call, Response<E> response) {

        ApiResult apiResult = (ApiResult) response.body();
        // Retrofit leaves the body null for non-2xx replies, so those end here with
        // HTTP_UNDEFINED. A 2xx reply with a missing envelope part gets HTTP_OK.
        if ((apiResult == null) || (apiResult.getServerError() == null)
                || (apiResult.getServerInformation() == null)) {

            onError(response.isSuccessful() ? HttpStatus.HTTP_OK : HttpStatus.HTTP_UNDEFINED, ApiCode.ERROR_SDK_NULL_OBJECT);
            return;
        }

        ServerTimeResponse serverInformation = apiResult.getServerInformation();

        if (serverInformation.getServerTime() != 0) {
            // The offset is server minus local milliseconds: a server time of 1,000,500 and a
            // local time of 1,000,000 give 500. A zero server time keeps the previous offset.
            VehicleKeyApi.timeOffset = serverInformation.getServerTime() - Calendar.getInstance().getTimeInMillis();
        }

        try {
            AuthResponse error = apiResult.getServerError();

            // A disconnect flag always fails. An unauthenticated reply fails only in strict mode.
            // Only the API code reaches onError, so the message text given to the exception is not
            // passed on.
            if ((!error.isAuthenticated() && strictErrors) || error.isDisconnectDevice()) {

                if (error.getApiCode() == ApiCode.ACCESS_DENIED) {
                    throw new ApiException("Access device denied", ApiCode.ACCESS_DENIED);
                }
                throw new ApiException(error.getMessage(), error.getApiCode());
            }

            if (error.getApiCode() != ApiCode.NO_ERROR) {
                throw new ApiException("Error on API", error.getApiCode());
            }

            // A subclass onSuccess may throw ApiException, for example on a null payload. It is
            // caught below and reported with HTTP_OK and its code.
            onSuccess((K) apiResult.getResult());
        } catch (ApiException e) {
            onError(HttpStatus.HTTP_OK, e.getApiCode());
        }
    }

    @Override
    public void onFailure(Call<E> call, Throwable t) {

        ApiCode errorCode = ApiCode.UNKNOWN_ERROR;
        HttpStatus status = HttpStatus.HTTP_CONNECTION_FAILED;

        if (t != null) {
            OtaLogger.log(Log.ERROR, "ApiHandler", "Throwable error: " + t.getMessage());
            // The code stays UNKNOWN_ERROR, and an exception that matches nothing keeps
            // HTTP_CONNECTION_FAILED.
            if (t instanceof SocketTimeoutException) {

                status = HttpStatus.HTTP_CLIENT_TIMEOUT;
            } else if (t instanceof ConnectException) {

                status = HttpStatus.HTTP_CONNECTION_FAILED;
            } else if (t instanceof UnknownHostException) {

                status = HttpStatus.HTTP_CONNECTION_FAILED;
            } else if (t instanceof InterruptedIOException) {

                status = HttpStatus.HTTP_CLIENT_TIMEOUT;
            }
        }

        onError(status, errorCode);
    }

    public abstract void onSuccess(K result) throws ApiException;

    public abstract void onError(HttpStatus status, ApiCode code);

}
