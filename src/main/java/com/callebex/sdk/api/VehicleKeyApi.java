package com.callebex.sdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.callebex.sdk.api.callback.ActionCallback;
import com.callebex.sdk.api.callback.EmptyCallback;
import com.callebex.sdk.api.callback.KeyCallback;
import com.callebex.sdk.api.callback.KeyDataCallback;
import com.callebex.sdk.api.callback.KeyOnlyCallback;
import com.callebex.sdk.api.callback.KeyReceivedCallback;
import com.callebex.sdk.api.callback.KeyResultCallback;
import com.callebex.sdk.api.callback.KeyValueCallback;
import com.callebex.sdk.api.callback.KeysCallback;
import com.callebex.sdk.api.callback.LongCallback;
import com.callebex.sdk.api.callback.StringCallback;
import com.callebex.sdk.api.callback.TimeCallback;
import com.callebex.sdk.api.callback.VehicleListCallback;
import com.callebex.sdk.api.model.ApiOtaKey;
import com.callebex.sdk.api.model.ApiVehicle;
import com.callebex.sdk.api.request.ActionsRequest;
import com.callebex.sdk.api.request.OtaKeyPayload;
import com.callebex.sdk.api.request.OtaSessionPayload;
import com.callebex.sdk.api.request.PageRequest;
import com.callebex.sdk.api.request.SynthesesRequest;
import com.callebex.sdk.api.response.ApiResult;
import com.callebex.sdk.api.response.ApplicationAuth;
import com.callebex.sdk.api.response.KeyBox;
import com.callebex.sdk.api.response.KeyContainer;
import com.callebex.sdk.api.response.KeyEnvelope;
import com.callebex.sdk.api.response.KeyHolder;
import com.callebex.sdk.api.response.KeyList;
import com.callebex.sdk.api.response.KeyPayload;
import com.callebex.sdk.api.response.KeyWrapper;
import com.callebex.sdk.api.response.TimeResponse;
import com.callebex.sdk.api.response.VehicleListResponse;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.api.enumerator.Url;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import retrofit2.Call;

/**
 * Every public call follows the same order: check connectivity, make sure a time offset is known,
 * then send the request. Results from this class are delivered on the main thread, and a null
 * callback only suppresses delivery.
 */
public final class VehicleKeyApi extends AbstractApi {

    /**
     * Resends the original request with the same arguments. notifyResult runs it only for an
     * invalid auth time delay.
     */
    interface RetryCallback {
        void retry();
    }

    /**
     * Outcome of the time fetch. When status is false, httpStatus and apiCode describe the failure
     * and are passed on to the caller unchanged.
     */
    public interface ResultCallback {
        void onResult(boolean status, HttpStatus httpStatus, ApiCode apiCode);
    }

    /**
     * Bound to the main looper when the instance is created. Every success and error is posted
     * through it, whatever thread the network callback ran on.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The callbacks whose call was already resent after an invalid auth time delay.
     */
    private final Set<ApiResponseCallback> retried = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ApiResponseCallback, Boolean>()));

    public VehicleKeyApi(Context context, Url environment) {
        super(context, environment);
    }

    /**
     * Sends vehicleId and moduleRandom and hands the server's string result to the callback.
     */
    public final void syncRtcTime(final Long vehicleId, final String moduleRandom, final ApiResponseCallback<String> callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        // An offline call fails at once with HTTP_NO_NETWORK and UNKNOWN_ERROR and no retry
        // action, so nothing is queued or resent later.
        if (!isConnected) {
            notifyResult(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        // Delta time is zero, we get it first
        if (timeOffset == 0) {

            // GetTime callback after fetch delta time
            ResultCallback resultCallback = new ResultCallback() {
                @Override
                public void onResult(boolean status, HttpStatus httpStatus, ApiCode apiCode) {
                    // A failed time fetch is reported with no retry action, so it is never retried
                    // automatically, even with an invalid auth time delay code.
                    if (!status) {
                        notifyResult(callback, httpStatus, apiCode, null);
                        return;
                    }
                    // The same arguments and callback are reused, so the caller gets exactly one
                    // result for the whole sequence.
                    syncRtcTime(vehicleId, moduleRandom, callback);
                }
            };

            // A timeOffset of zero is read as "not yet known". After a successful time fetch the
            // method calls itself again. That second pass only reaches the real request if the
            // offset is no longer zero by then; otherwise another time fetch is made.
            getServices().getTime().enqueue(new TimeOffsetCallback(resultCallback));

            // GetRtcTime success callback
        } else {

            getServices().getRtcTime(vehicleId, moduleRandom).enqueue(new TimeCallback<ApiResult<TimeResponse>>() {
                @Override
                public void onTime(final String rtc) {
                    if (callback != null) {
                        // Only the time is posted to the main thread. With a null callback the
                        // request is still sent but its result is discarded.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(rtc);
                            }
                        });
                    }
                }

                // Any error other than an invalid auth time delay reaches the caller with the
                // status and code unchanged.
                @Override
                public void onError(HttpStatus status, ApiCode errorCode) {
                    // Notify error to caller, the request is sent again on an invalid auth time delay
                    notifyResult(callback, status, errorCode, new RetryCallback() {
                        @Override
                        public void retry() {
                            syncRtcTime(vehicleId, moduleRandom, callback);
                        }
                    });
                }
            });
        }
    }

    /**
     * Creates a key from the payload and returns the server's ApiOtaKey.
     */
    public final void createKey(final OtaKeyPayload key, final ApiResponseCallback<ApiOtaKey> callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        // This is the inverted form of the connectivity guard used in the other methods. The
        // offline branch at the end gives the same HTTP_NO_NETWORK result.
        if (isConnected) {
            // Delta time is zero, we get it first
            if (timeOffset == 0) {

                // GetTime callback after fetch delta time
                ResultCallback resultCallback = new ResultCallback() {
                    @Override
                    public void onResult(boolean status, HttpStatus httpStatus, ApiCode apiCode) {
                        if (!status) {
                            notifyResult(callback, httpStatus, apiCode, null);
                            return;
                        }
                        createKey(key, callback);
                    }
                };

                getServices().getTime().enqueue(new TimeOffsetCallback(resultCallback));

                // CreateKey success callback
            } else {
                Call<ApiResult<KeyEnvelope>> call = getServices().createKey(key);
                call.enqueue(new KeyResultCallback<ApiResult<KeyEnvelope>>() {
                    @Override
                    public void onKeyResult(final ApiOtaKey ota) {
                        if (callback != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(ota);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(HttpStatus status, ApiCode errorCode) {
                        // Notify error to caller, the request is sent again on an invalid auth time delay
                        notifyResult(callback, status, errorCode, new RetryCallback() {
                            @Override
                            public void retry() {
                                createKey(key, callback);
                            }
                        });
                    }
                });
            }
        } else {
            notifyResult(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
        }
    }

    /**
     * Enables the key described by the payload. It has the same offset, retry and delivery rules
     * as createKey.
     */
    public final void enableKey(final OtaKeyPayload key, final ApiResponseCallback<ApiOtaKey> callback) {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            notifyResult(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        // Delta time is zero, we get it first
        if (timeOffset == 0) {

            // GetTime callback after fetch delta time
            ResultCallback resultCallback = new ResultCallback() {
                @Override
                public void onResult(boolean status, HttpStatus httpStatus, ApiCode apiCode) {
                    if (!status) {
                        notifyResult(callback, httpStatus, apiCode, null);
                        return;
                    }
                    enableKey(key, callback);
                }
            };

            getServices().getTime().enqueue(new TimeOffsetCallback(resultCallback));

            // EnableKey success callback
        } else {
            Call<ApiResult<KeyContainer>> call = getServices().enableKey(key);
            call.enqueue(new KeyValueCallback<ApiResult<KeyContainer>>() {
                @Override
                public void onKeyValue(final ApiOtaKey ota) {
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(ota);
                            }
                        });
                    }
                }

                @Override
                public void onError(HttpStatus status, ApiCode errorCode) {
                    // Notify error to caller, the request is sent again on an invalid auth time delay
                    notifyResult(callback, status, errorCode, new RetryCallback() {
                        @Override
                        public void retry() {
                            enableKey(key, callback);
                        }
                    });
                }
            });
        }
    }

    /**
     * Updates the key described by the payload and returns the ApiOtaKey from the response.
     */
    public final void updateKey(final OtaKeyPayload key, final ApiResponseCallback<ApiOtaKey> callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            notifyResult(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        // Delta time is zero, we get it first
        if (timeOffset == 0) {

            // GetTime callback after fetch delta time
            ResultCallback resultCallback = new ResultCallback() {
                @Override
                public void onResult(boolean status, HttpStatus httpStatus, ApiCode apiCode) {
                    if (!status) {
                        notifyResult(callback, httpStatus, apiCode, null);
                        return;
                    }
                    updateKey(key, callback);
                }
            };

            getServices().getTime().enqueue(new TimeOffsetCallback(resultCallback));

            // UpdateKey success callback
        } else {

            Call<ApiResult<KeyHolder>> call = getServices().updateKey(key);
            call.enqueue(new KeyReceivedCallback<ApiResult<KeyHolder>>() {
                @Override
                public void onKeyReceived(final ApiOtaKey ota) {
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(ota);
                            }
                        });
                    }
                }

                @Override
                public void onError(HttpStatus status, ApiCode errorCode) {
                    // Notify error to caller, the request is sent again on an invalid auth time delay
                    notifyResult(callback, status, errorCode, new RetryCallback() {
                        @Override
                        public void retry() {
                            updateKey(key, callback);
                        }
                    });
                }
            });
        }
    }

    /**
     * Ends the key described by the payload and returns the ApiOtaKey from the response.
     */
    public final void endKey(final OtaKeyPayload key, final ApiResponseCallback<ApiOtaKey> callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            notifyResult(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        // Delta time is zero, we get it first
        if (timeOffset == 0) {

            // GetTime callback after fetch delta time
            ResultCallback resultCallback = new ResultCallback() {
                @Override
                public void onResult(boolean status, HttpStatus httpStatus, ApiCode apiCode) {
                    if (!status) {
                        notifyResult(callback, httpStatus, apiCode, null);
                        return;
                    }
                    endKey(key, callback);
                }
            };

            getServices().getTime().enqueue(new TimeOffsetCallback(resultCallback));

            // EndKey success callback
        } else {

            Call<ApiResult<KeyWrapper>> call = getServices().endKey(key);
            call.enqueue(new KeyCallback<ApiResult<KeyWrapper>>() {
                @Override
                public void onKey(final ApiOtaKey ota) {
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(ota);
                            }
                        });
                    }
                }

                @Override
                public void onError(HttpStatus status, ApiCode errorCode) {
                    // Notify error to caller, the request is sent again on an invalid auth time delay
                    notifyResult(callback, status, errorCode, new RetryCallback() {
                        @Override
                        public void retry() {
                            endKey(key, callback);
                        }
                    });
                }
            });
        }
    }

    /**
     * Fetches a single key. The payload is used only as a source of identifiers.
     */
    public final void getKey(final OtaKeyPayload key, final ApiResponseCallback<ApiOtaKey> callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            notifyResult(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        // Delta time is zero, we get it first
        if (timeOffset == 0) {

            // GetTime callback after fetch delta time
            ResultCallback resultCallback = new ResultCallback() {
                @Override
                public void onResult(boolean status, HttpStatus httpStatus, ApiCode apiCode) {
                    if (!status) {
                        notifyResult(callback, httpStatus, apiCode, null);
                        return;
                    }
                    getKey(key, callback);
                }
            };

            getServices().getTime().enqueue(new TimeOffsetCallback(resultCallback));

            // GetKey success callback
        } else {

            // Only otaId and extId are sent, so other fields of the payload have no effect on this
            // lookup.
            Call<ApiResult<KeyPayload>> call = this.getServices().getKey(key.getOtaId(), key.getExtId());
            call.enqueue(new KeyOnlyCallback<ApiResult<KeyPayload>>() {
                @Override
                public void onKeyOnly(final ApiOtaKey ota) {
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(ota);
                            }
                        });
                    }
                }

                @Override
                public void onError(HttpStatus status, ApiCode errorCode) {
                    // Notify error to caller, the request is sent again on an invalid auth time delay
                    notifyResult(callback, status, errorCode, new RetryCallback() {
                        @Override
                        public void retry() {
                            getKey(key, callback);
                        }
                    });
                }
            });
        }
    }

    /**
     * Fetches the full key list with no paging. The list passed to the caller is the data of the
     * response as received.
     */
    public final void getKeys(final ApiResponseCallback<List<ApiOtaKey>> callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            notifyResult(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        // Delta time is zero, we get it first
        if (timeOffset == 0) {

            // GetTime callback after fetch delta time
            ResultCallback resultCallback = new ResultCallback() {
                @Override
                public void onResult(boolean status, HttpStatus httpStatus, ApiCode apiCode) {
                    if (!status) {
                        notifyResult(callback, httpStatus, apiCode, null);
                        return;
                    }
                    getKeys(callback);
                }
            };

            getServices().getTime().enqueue(new TimeOffsetCallback(resultCallback));

            // GetKeys success callback
        } else {

            Call<ApiResult<KeyList>> call = getServices().getKeys();
            call.enqueue(new KeysCallback<ApiResult<KeyList>>() {
                @Override
                public void onKeys(final List<ApiOtaKey> keys) {
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(keys);
                            }
                        });
                    }
                }

                @Override
                public void onError(HttpStatus status, ApiCode errorCode) {
                    // Notify error to caller, the request is sent again on an invalid auth time delay
                    notifyResult(callback, status, errorCode, new RetryCallback() {
                        @Override
                        public void retry() {
                            getKeys(callback);
                        }
                    });
                }
            });
        }
    }

    /**
     * Fetches one page of vehicles using the page and size from pageRequest.
     */
    public final void getVehicles(final PageRequest pageRequest, final ApiResponseCallback<Pair<List<ApiVehicle>, List<Long>>> callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            notifyResult(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        // Delta time is zero, we get it first
        if (timeOffset == 0) {

            // GetTime callback after fetch delta time
            ResultCallback resultCallback = new ResultCallback() {
                @Override
                public void onResult(boolean status, HttpStatus httpStatus, ApiCode apiCode) {
                    if (!status) {
                        notifyResult(callback, httpStatus, apiCode, null);
                        return;
                    }
                    getVehicles(pageRequest, callback);
                }
            };

            getServices().getTime().enqueue(new TimeOffsetCallback(resultCallback));

            // GetVehicles success callback
        } else {

            Call<ApiResult<VehicleListResponse>> call = this.getServices().getVehicles(pageRequest.getPage(), pageRequest.getSize());
            call.enqueue(new VehicleListCallback<ApiResult<VehicleListResponse>>() {
                @Override
                public void onVehicleLists(final List<ApiVehicle> vehicles, final List<Long> usedVehicles) {
                    if (callback != null) {
                        // The ids of the vehicles in use are paired with the vehicle page so the
                        // caller gets both in one result.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(new Pair<List<ApiVehicle>, List<Long>>(vehicles, usedVehicles));
                            }
                        });
                    }
                }

                @Override
                public void onError(HttpStatus status, ApiCode errorCode) {
                    // Notify error to caller, the request is sent again on an invalid auth time delay
                    notifyResult(callback, status, errorCode, new RetryCallback() {
                        @Override
                        public void retry() {
                            getVehicles(pageRequest, callback);
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends a synthesis report. The response has no body, so success is signalled with null.
     */
    public final void sendSynthesis(final SynthesesRequest synthesis, final ApiResponseCallback<Void> callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            notifyResult(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        // Delta time is zero, we get it first
        if (timeOffset == 0) {

            // GetTime callback after fetch delta time
            ResultCallback resultCallback = new ResultCallback() {
                @Override
                public void onResult(boolean status, HttpStatus httpStatus, ApiCode apiCode) {
                    if (!status) {
                        notifyResult(callback, httpStatus, apiCode, null);
                        return;
                    }
                    sendSynthesis(synthesis, callback);
                }
            };

            getServices().getTime().enqueue(new TimeOffsetCallback(resultCallback));

            // SendSynthesis success callback
        } else {

            Call<ApiResult<Object>> call = this.getServices().sendSynthesis(synthesis);
            call.enqueue(new EmptyCallback<ApiResult<Object>>() {
                @Override
                public void onDone() {
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(null);
                            }
                        });
                    }
                }

                @Override
                public void onError(HttpStatus status, ApiCode errorCode) {
                    // Notify error to caller, the request is sent again on an invalid auth time delay
                    notifyResult(callback, status, errorCode, new RetryCallback() {
                        @Override
                        public void retry() {
                            sendSynthesis(synthesis, callback);
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends the action reports to the log endpoint. As with syntheses, success carries null.
     */
    public final void sendLog(final ActionsRequest reports, final ApiResponseCallback<Void> callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            notifyResult(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        // Delta time is zero, we get it first
        if (timeOffset == 0) {

            // GetTime callback after fetch delta time
            ResultCallback resultCallback = new ResultCallback() {
                @Override
                public void onResult(boolean status, HttpStatus httpStatus, ApiCode apiCode) {
                    if (!status) {
                        notifyResult(callback, httpStatus, apiCode, null);
                        return;
                    }
                    sendLog(reports, callback);
                }
            };

            getServices().getTime().enqueue(new TimeOffsetCallback(resultCallback));

            // SendLog success callback
        } else {

            Call<ApiResult<Object>> call = getServices().log(reports);
            call.enqueue(new ActionCallback<ApiResult<Object>>() {
                @Override
                public void onComplete() {
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(null);
                            }
                        });
                    }
                }

                @Override
                public void onError(HttpStatus status, ApiCode errorCode) {
                    // Notify error to caller, the request is sent again on an invalid auth time delay
                    notifyResult(callback, status, errorCode, new RetryCallback() {
                        @Override
                        public void retry() {
                            sendLog(reports, callback);
                        }
                    });
                }
            });
        }
    }

    /**
     * Opens a session from the payload. The fixed "accessDevice" argument goes with every call.
     * The session key of the answer is kept in the SecurityManager, and success carries null.
     */
    public final void authenticate(final OtaSessionPayload session, final ApiResponseCallback<Void> callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            notifyResult(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        // Delta time is zero, we get it first
        if (timeOffset == 0) {

            // GetTime callback after fetch delta time
            ResultCallback resultCallback = new ResultCallback() {
                @Override
                public void onResult(boolean status, HttpStatus httpStatus, ApiCode apiCode) {
                    if (!status) {
                        notifyResult(callback, httpStatus, apiCode, null);
                        return;
                    }

                    authenticate(session, callback);
                }
            };

            getServices().getTime().enqueue(new TimeOffsetCallback(resultCallback));

            // Authenticate success callback
        } else {

            Call<ApiResult<ApplicationAuth>> call = getServices().authenticate(session, "accessDevice");
            call.enqueue(new StringCallback<ApiResult<ApplicationAuth>>() {
                @Override
                public void onString(String sessionKey) {
                    // The session key signs every later call, and the SDK is authenticated
                    getSecurityManager().setSessionKey(sessionKey);
                    getSecurityManager().setValid(true);
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(null);
                            }
                        });
                    }
                }

                @Override
                public void onError(HttpStatus status, ApiCode errorCode) {
                    // Notify error to caller, the request is sent again on an invalid auth time delay
                    notifyResult(callback, status, errorCode, new RetryCallback() {
                        @Override
                        public void retry() {
                            authenticate(session, callback);
                        }
                    });
                }
            });
        }
    }

    /**
     * Requests a token for the key and returns the resulting ApiOtaKey. It is the one call whose
     * request errors are never retried.
     */
    public final void generateToken(final OtaKeyPayload key, final ApiResponseCallback<ApiOtaKey> callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            notifyResult(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        // Delta time is zero, we get it first
        if (timeOffset == 0) {

            // GetTime callback after fetch delta time
            ResultCallback resultCallback = new ResultCallback() {
                @Override
                public void onResult(boolean status, HttpStatus httpStatus, ApiCode apiCode) {
                    if (!status) {
                        notifyResult(callback, httpStatus, apiCode, null);
                        return;
                    }
                    generateToken(key, callback);
                }
            };

            getServices().getTime().enqueue(new TimeOffsetCallback(resultCallback));

            // GenerateToken success callback
        } else {

            // The result arrives through KeyDataCallback, which passes a null key through.
            this.getServices().generateToken(key).enqueue(new KeyDataCallback<ApiResult<KeyBox>>() {
                @Override
                public void onKeyData(final ApiOtaKey ota) {
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(ota);
                            }
                        });
                    }
                }

                // The retry action here is null, so an invalid auth time delay is reported to the
                // caller like any other error and the token request is not resent.
                @Override
                public void onError(HttpStatus status, ApiCode errorCode) {
                    // Notify error to caller
                    notifyResult(callback, status, errorCode, null);
                }
            });
        }
    }

    /**
     * Single error path for every call in this class. When a retry action is given and the code is
     * ERROR_INVALID_AUTH_TIME_DELAY, the retry replaces the error report, once per callback. The
     * caller hears nothing about this failure and only sees the outcome of the repeated call. Any
     * other code, a null code or a null retry goes to the caller as an error.
     */
    final void notifyResult(final ApiResponseCallback callback, final HttpStatus status, final ApiCode code, RetryCallback retry) {
        if (retry != null) {
            if (code != null) {
                if (code == ApiCode.ERROR_INVALID_AUTH_TIME_DELAY && retried.add(callback)) {
                    OtaLogger.log(Log.WARN, "KeycoreApi", "Invalid auth time delay raised, retry !");
                    // The retry re-enters the public method from the top, so connectivity and the
                    // time offset are checked again before the request is resent. The error reply
                    // has set the offset from the server time, so a callback's call is retried
                    // once; a second time delay reaches the caller.
                    retry.retry();
                    return;
                }
            }
        }

        // This is checked after the retry branch, so a retry still happens when the callback is
        // null; only the error report is dropped.
        retried.remove(callback);
        if (null == callback) return;

        // Errors are posted to the main thread, the same as successes, so callers never receive a
        // result on the network callback thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(status, code);
            }
        });
    }

    /**
     * Fetches the server time: its offset to the device clock goes to timeOffset, then the
     * ResultCallback hears whether it worked.
     */
    private static final class TimeOffsetCallback extends LongCallback {

        private final ResultCallback resultCallback;

        TimeOffsetCallback(ResultCallback resultCallback) {
            this.resultCallback = resultCallback;
        }

        @Override
        public void onSuccess(Long serverTime) {
            // 0 means "not yet known", so an offset of exactly 0 ms is kept as 1 ms.
            long offset = serverTime - Calendar.getInstance().getTimeInMillis();
            timeOffset = offset != 0 ? offset : 1;
            resultCallback.onResult(true, HttpStatus.HTTP_OK, ApiCode.NO_ERROR);
        }

        @Override
        public void onError(HttpStatus status, ApiCode code) {
            resultCallback.onResult(false, status, code);
        }
    }
}
