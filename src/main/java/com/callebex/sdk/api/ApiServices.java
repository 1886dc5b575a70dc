/*
 * Declares the backend's HTTP endpoints as a Retrofit interface, with relative paths resolved
 * against the Retrofit base URL. Each method only builds a Call, which does nothing until the
 * caller executes or enqueues it. Every method except getTime wraps its response in ApiResult, and
 * getTime returns a bare Long.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.request.OtaSessionPayload;
import com.callebex.sdk.api.request.OtaKeyPayload;
import com.callebex.sdk.api.request.ActionsRequest;
import com.callebex.sdk.api.request.SynthesesRequest;
import com.callebex.sdk.api.response.ApplicationAuth;
import com.callebex.sdk.api.response.ApiResult;
import com.callebex.sdk.api.response.KeyWrapper;
import com.callebex.sdk.api.response.KeyContainer;
import com.callebex.sdk.api.response.VehicleListResponse;
import com.callebex.sdk.api.response.KeyBox;
import com.callebex.sdk.api.response.TimeResponse;
import com.callebex.sdk.api.response.KeyEnvelope;
import com.callebex.sdk.api.response.KeyList;
import com.callebex.sdk.api.response.KeyPayload;
import com.callebex.sdk.api.response.KeyHolder;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * RESTFul interface of the backend API
 *
 */
interface ApiServices {

    /**
     * Create, update, enable, restitute and generateToken all post the same OtaKeyPayload body;
     * only the path and the ApiResult content type differ.
     */
    @POST("key/create")
    Call<ApiResult<KeyEnvelope>> createKey(@Body OtaKeyPayload otaKeyPayload);

    @POST("key/update")
    Call<ApiResult<KeyHolder>> updateKey(@Body OtaKeyPayload otaKeyPayload);

    @POST("key/enable")
    Call<ApiResult<KeyContainer>> enableKey(@Body OtaKeyPayload otaKeyPayload);

    /**
     * The method is named endKey but posts to key/restitute.
     */
    @POST("key/restitute")
    Call<ApiResult<KeyWrapper>> endKey(@Body OtaKeyPayload otaKeyPayload);

    @POST("key/generateToken")
    Call<ApiResult<KeyBox>> generateToken(@Body OtaKeyPayload otaKeyPayload);

    /**
     * The Object type parameter leaves the shape of the returned data unfixed for callers.
     */
    @POST("report/log")
    Call<ApiResult<Object>> log(@Body ActionsRequest actionsRequest);

    @POST("synthesis")
    Call<ApiResult<Object>> sendSynthesis(@Body SynthesesRequest synthesesRequest);

    /**
     * @param extId
     *         the external id
     *
     *         return a json containing a given key
     *
     */
    @GET("key")
    Call<ApiResult<KeyPayload>> getKey(@Query("id") Long id,
                                      @Query("extId") String extId);

    /**
     * Takes no query parameters, unlike getKey, which passes id and extId.
     */
    @GET("keys")
    Call<ApiResult<KeyList>> getKeys();

    /**
     * The random of the vehicle's box, which the key backend encrypts the time with, is sent under
     * the name "moduleRandom".
     */
    @GET("time")
    Call<ApiResult<TimeResponse>> getRtcTime(@Query("vehicleId") Long vehicleId,
                                      @Query("moduleRandom") String moduleRandom);

    /**
     * page and size are primitive ints, so both query parameters are always sent; Retrofit omits a
     * query parameter only when a boxed value is null.
     */
    @GET("vehicle/list")
    Call<ApiResult<VehicleListResponse>> getVehicles(@Query("page") int page, @Query("size") int size);

    /**
     * userType fills the {user-type} segment, so "driver" posts to authenticate/driver.
     */
    @POST("authenticate/{user-type}")
    Call<ApiResult<ApplicationAuth>> authenticate(@Body OtaSessionPayload otaSessionPayload, @Path("user-type") String userType);

    /**
     * @return the server time
     *
     */
    @GET("authenticate/time")
    Call<Long> getTime();

}
