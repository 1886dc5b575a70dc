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
import com.callebex.sdk.scan.BleManager;
import com.callebex.sdk.nfc.NfcCardSession;

import f.b_2;
import f.c.a_2;

/**
 * RESTFul interface of the backend API
 *
 */
interface ApiServices {

    /**
     * Every key call takes the same OtaKeyPayload body, but each returns a different type inside
     * ApiResult.
     */
    @f.c.o(a = "key/create")
    b_2<ApiResult<KeyEnvelope>> createKey(@a_2 OtaKeyPayload otaKeyPayload);

    @f.c.o(a = "key/update")
    b_2<ApiResult<KeyHolder>> updateKey(@a_2 OtaKeyPayload otaKeyPayload);

    @f.c.o(a = "key/enable")
    b_2<ApiResult<KeyContainer>> enableKey(@a_2 OtaKeyPayload otaKeyPayload);

    /**
     * Ending a key goes to the "key/restitute" path; the method name does not follow the path.
     */
    @f.c.o(a = "key/restitute")
    b_2<ApiResult<KeyWrapper>> endKey(@a_2 OtaKeyPayload otaKeyPayload);

    @f.c.o(a = "key/generateToken")
    b_2<ApiResult<KeyBox>> generateToken(@a_2 OtaKeyPayload otaKeyPayload);

    @f.c.o(a = "report/log")
    b_2<ApiResult<BleManager>> log(@a_2 ActionsRequest actionsRequest);

    @f.c.o(a = "synthesis")
    b_2<ApiResult<NfcCardSession>> sendSynthesis(@a_2 SynthesesRequest synthesesRequest);

    /**
     * @param extId
     *         the external id
     *
     *         return a json containing a given key
     *
     */
    @f.c.f_2(a = "key")
    b_2<ApiResult<KeyPayload>> getKey(@f.c.t(a = "id") Long id,
                                      @f.c.t(a = "extId") String extId);

    @f.c.f_2(a = "keys")
    b_2<ApiResult<KeyList>> getKeys();

    /**
     * The vehicleKey argument is sent under the name "moduleRandom", so the parameter can be
     * renamed but the annotation value cannot.
     */
    @f.c.f_2(a = "time")
    b_2<ApiResult<TimeResponse>> getRtcTime(@f.c.t(a = "vehicleId") Long id,
                                      @f.c.t(a = "moduleRandom") String vehicleKey);

    /**
     * page and size are primitive ints, so both are always sent and neither can be left out.
     */
    @f.c.f_2(a = "vehicle/list")
    b_2<ApiResult<VehicleListResponse>> getVehicles(@f.c.t(a = "page") int page, @f.c.t(a = "size") int size);

    /**
     * userType fills the {user-type} segment of the path, so the annotation value must keep
     * matching that placeholder.
     */
    @f.c.o(a = "authenticate/{user-type}")
    b_2<ApiResult<ApplicationAuth>> authenticate(@a_2 OtaSessionPayload otaSessionPayload, @f.c.s(a = "user-type") String userType);

    /**
     * @return the server time
     *
     */
    @f.c.f_2(a = "authenticate/time")
    b_2<Long> getTime();

}
