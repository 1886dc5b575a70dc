package com.callebex.sdk.service;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;
import com.activeandroid.query.Select;
import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.api.ApiCallback;
import com.callebex.sdk.api.VehicleKeyApi;
import com.callebex.sdk.api.request.OtaKeyPayload;
import com.callebex.sdk.api.request.PageRequest;
import com.callebex.sdk.core.mapper.VehicleDataMapper;
import com.callebex.sdk.core.receiver.SdkCallback;
import com.callebex.sdk.core.receiver.SdkStateListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.scan.BleManager;
import com.callebex.sdk.scan.listener.BleListener;
import com.callebex.sdk.service.api.callback.ApiErrorCallback;
import com.callebex.sdk.service.api.callback.EnableKeyCallback;
import com.callebex.sdk.service.api.callback.EndKeyCallback;
import com.callebex.sdk.service.api.callback.GenerateTokensCallback;
import com.callebex.sdk.service.api.callback.GetKeyCallback;
import com.callebex.sdk.service.api.callback.GetKeysCallback;
import com.callebex.sdk.service.api.callback.GetVehiclesCallback;
import com.callebex.sdk.service.api.callback.SyncVehicleDataCallback;
import com.callebex.sdk.service.api.callback.UpdateKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.core.exception.CoreException;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.request.OtaVehicleRequest;
import com.callebex.sdk.service.object.response.OtaBooleanStringResponse;
import com.callebex.sdk.service.object.response.OtaEnableKeyResponse;
import com.callebex.sdk.service.object.response.OtaGeneratedTokenResponse;
import com.callebex.sdk.service.object.response.OtaGetKeyResponse;
import com.callebex.sdk.service.object.response.OtaOtaKeyResponseArray;
import com.callebex.sdk.service.object.response.OtaVehicleArrayResponse;
import com.callebex.sdk.service.object.response.OtaVehicleData;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Background Service that manage all SDK request
 */
public class CalleBexService2 extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SdkCallback, SdkStateListener {
    /**
     * Control-flow counters shared by the methods of this class.
     */
    static int uID;
    /**
     * Both counters are static, so every instance of the service reads and overwrites the same
     * values without synchronization.
     */
    static int counter;
    /**
     * Only endKey takes this lock.
     */
    private final Object locker = new Object();
    VehicleKeyApi mApi;
    /**
     * Bluetooth manager
     */
    private BleManager mBleManager;
    /**
     * Key currently in use
     */
    Key mUsedKey;
    /**
     * Main thread handler, used to invoke user callbacks on the main thread.
     */
    Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * Single-thread executor for database work.
     */
    Executor databaseExecutor = Executors.newSingleThreadExecutor();

    enum LogSource {CSM, EXTERNAL, INTERNAL}

    /**
     * Reports a failed API call. ACCESS_DENIED and ERROR_INVALID_AUTH_API_KEY first reset the SDK
     * state on the calling thread. Every error code is then delivered to the callback on the main
     * thread. A null callback still triggers the reset but receives no notification.
     */
    final void dispatchApiFailure(final ApiErrorCallback callback, final HttpStatus httpStatus, final ApiCode errorCode) {
        int i = counter;
        int i1 = i | 0x41;
        int i2 = i1 << 1;
        int i3 = -(~(i & 0x41) & i1);
        int i4 = ((i2 | i3) << 1) - (i3 ^ i2);
        uID = i4 % 128;
        int i5 = i4 % 2;
        ApiCode code1 = ApiCode.ACCESS_DENIED;
        int i6 = 0;
        l1: {
            if ((errorCode != code1 ? 0 : 1) != 1) {
                int i7 = uID;
                int i8 = (i7 & 0x40) + (i7 | 0x40) - 1;
                counter = i8 % 128;
                int i9 = i8 % 2;
                if ((errorCode == ApiCode.ERROR_INVALID_AUTH_API_KEY ? 1 : 0) == 0) {
                    break l1;
                }
            }
            // Reached only for the two authentication error codes. It runs before the post below,
            // so the reset has already returned by the time onApiError runs.
            resetSdkValues();
            int i7 = uID + 4 - 0 - 1;
            counter = i7 % 128;
            int i8 = i7 % 2;
        }
        if (callback != null) {
            // Posting instead of calling directly keeps onApiError on the main thread, whichever
            // thread the API used to deliver the failure.
            this.mainThread.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onApiError(httpStatus, errorCode);
                }
            });
            int i7 = counter + 85;
            uID = i7 % 128;
            if (i7 % 2 != 0) {}
        }
        int i7 = uID;
        int i8 = i7 & 0x19;
        int i9 = (i7 ^ 0x19 | i8) << 1;
        int i10 = -((i7 | 0x19) & ~i8);
        int i11 = (i9 & i10) + (i10 | i9);
        counter = i11 % 128;
        if ((i11 % 2 == 0 ? 1 : i6) != 0) {
            int length = ((Object[]) null).length;
        }
    }


    /**
     * Requests virtual key tokens. The checks run in a fixed order and throw synchronously before
     * any network call: CoreException when the SDK is not authenticated, then
     * IllegalArgumentException for a null request or one whose isValid() is false. The method
     * returns as soon as the request is handed to mApi. Success is posted to the main thread and
     * failures go through dispatchApiFailure.
     */
    protected void generateVirtualKeys(final OtaKeyRequest otaKeyRequest, final GenerateTokensCallback generateTokensCallback) {
        int i = counter;
        int i1 = i & 0x6d;
        int i2 = (i ^ 0x6d | i1) << 1;
        int i3 = -((i | 0x6d) & ~i1);
        int i4 = (i2 ^ i3) + ((i3 & i2) << 1);
        uID = i4 % 128;
        l1: {
            if ((i4 % 2 != 0 ? 66 : 92) != 66) {
                // Authentication is checked before the argument, so an unauthenticated SDK reports
                // CoreException even for a null request.
                if (!getSecurityManager().isAuthenticated()) {
                    break l1;
                }
            } else {
                boolean z = getSecurityManager().isAuthenticated();
                int length = ((Object[]) null).length;
                if (!z) {
                    break l1;
                }
            }
            l2: {
                if ((otaKeyRequest != null ? 32 : 59) != 59) {
                    int i5 = counter;
                    int i6 = i5 & 0x4b;
                    int i7 = (i5 | 0x4b) & ~i6;
                    int i8 = -(-(i6 << 1));
                    int i9 = (i7 ^ i8) + ((i7 & i8) << 1);
                    uID = i9 % 128;
                    if ((i9 % 2 != 0 ? 11 : 5) != 5) {
                        boolean valid = otaKeyRequest.isValid();
                        ((CalleBexService2) null).superHashCode();
                        if (!valid) {
                            break l2;
                        }
                    } else if (!otaKeyRequest.isValid()) {
                        break l2;
                    }
                    // The success path calls generateTokensCallback without a null check, so it
                    // must be non-null. The failure path tolerates null.
                    this.mApi.generateToken2(new OtaKeyPayload(otaKeyRequest), new ApiCallback<OtaGeneratedTokenResponse>() {
                        @Override
                        public void onSuccess(final OtaGeneratedTokenResponse response) {
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    generateTokensCallback.onSuccess(response);
                                }
                            });
                        }

                        @Override
                        public void onFailure(HttpStatus httpStatus, ApiCode apiCode) {
                            dispatchApiFailure(generateTokensCallback, httpStatus, apiCode);
                        }
                    });
                    int i10 = counter;
                    int i11 = i10 & 7;
                    int i12 = -(-(i10 | 7));
                    int i13 = (i11 ^ i12) + ((i12 & i11) << 1);
                    uID = i13 % 128;
                    if ((i13 % 2 != 0 ? 74 : 37) != 37) {
                        int i14 = 64 / 0;
                        return;
                    }
                    return;
                }
            }
            // Reached both for a null request and for an invalid one. The message tells the two
            // cases apart.
            String s;
            if (otaKeyRequest == null) {
                int i5 = uID;
                int i6 = i5 & 0x27;
                int i7 = -(-(i5 ^ 0x27 | i6));
                int i8 = (i6 ^ i7) + ((i7 & i6) << 1);
                counter = i8 % 128;
                int i9 = i8 % 2;
                s = "OtaKeyRequest object cannot be null";
            } else {
                int i5 = uID;
                int i6 = (i5 & 0x21) + (i5 | 0x21);
                counter = i6 % 128;
                if (i6 % 2 == 0) {}
                s = "OtaKeyRequest has missing mandatory fields";
            }
            throw new IllegalArgumentException(s);
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Same contract as generateVirtualKeys. It throws CoreException first, then
     * IllegalArgumentException for a null or invalid request, then sends the call asynchronously.
     */
    protected void enableKey(final OtaKeyRequest otaKeyRequest, final EnableKeyCallback enableKeyCallback) {
        int i = uID;
        int i1 = i & 0x5d;
        int i2 = -(-(i | 0x5d));
        int i3 = (i1 ^ i2) + ((i2 & i1) << 1);
        counter = i3 % 128;
        int i4 = i3 % 2;
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        int i5 = 50;
        if ((otaKeyRequest != null ? 27 : 50) == 27) {
            int i6 = uID;
            int i7 = ((i6 | 0x48) << 1) - (i6 ^ 0x48);
            int i8 = (i7 & ~0) + (i7 | 0xffffffff);
            counter = i8 % 128;
            int i9 = i8 % 2;
            if (otaKeyRequest.isValid()) {
                // enableKeyCallback must be non-null for a success to be delivered. A null one is
                // tolerated only on failure.
                this.mApi.enableKey2(new OtaKeyPayload(otaKeyRequest), new ApiCallback<OtaEnableKeyResponse>() {
                    @Override
                    public void onSuccess(final OtaEnableKeyResponse response) {
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                enableKeyCallback.onSuccess(response);
                            }
                        });
                    }

                    @Override
                    public void onFailure(HttpStatus httpStatus, ApiCode apiCode) {
                        dispatchApiFailure(enableKeyCallback, httpStatus, apiCode);
                    }
                });
                int i10 = uID;
                int i11 = (i10 & 0x73) + (i10 | 0x73);
                counter = i11 % 128;
                if ((i11 % 2 == 0 ? 55 : i5) != 55) {
                    return;
                }
                ((CalleBexService2) null).superHashCode();
                return;
            }
        }
        String s;
        if (otaKeyRequest == null) {
            int i6 = uID;
            int i7 = (i6 ^ 0x53) + ((i6 & 0x53) << 1);
            counter = i7 % 128;
            int i8 = i7 % 2;
            s = "OtaKeyRequest object cannot be null";
        } else {
            int i6 = uID;
            int i7 = (i6 | 0x31) << 1;
            int i8 = -(~i6 & 0x31 | i6 & ~0x31);
            int i9 = ((i7 | i8) << 1) - (i8 ^ i7);
            counter = i9 % 128;
            if (i9 % 2 == 0) {}
            s = "OtaKeyRequest has missing mandatory fields";
        }
        throw new IllegalArgumentException(s);
    }

    /**
     * Update the specified key with new data included in otaKeyRequest object
     *
     * @param otaKeyRequest an OtaKeyRequest contained the key's data to update
     */
    protected void updateKey(final OtaKeyRequest otaKeyRequest, final UpdateKeyCallback updateKeyCallback) {
        // Throws CoreException when not authenticated, then IllegalArgumentException for a null or
        // invalid request. Otherwise the update is sent asynchronously and the response is posted
        // to the main thread.
        int i = uID;
        int i1 = i | 0x1b;
        int i2 = (i1 << 1) - (~(i & 0x1b) & i1);
        counter = i2 % 128;
        l1: {
            if ((i2 % 2 == 0 ? 41 : 31) != 41) {
                if (!getSecurityManager().isAuthenticated()) {
                    break l1;
                }
            } else {
                boolean z = getSecurityManager().isAuthenticated();
                ((CalleBexService2) null).superHashCode();
                if (!z) {
                    break l1;
                }
            }
            if ((otaKeyRequest != null ? 33 : 84) != 84) {
                int i3 = uID;
                int i4 = i3 & 0x7d;
                int i5 = -(-(i3 ^ 0x7d | i4));
                int i6 = ((i4 | i5) << 1) - (i5 ^ i4);
                counter = i6 % 128;
                int i7 = i6 % 2;
                if (otaKeyRequest.isValid()) {
                    // updateKeyCallback must be non-null for a success to be delivered.
                    this.mApi.updateKey2(new OtaKeyPayload(otaKeyRequest), new ApiCallback<OtaBooleanStringResponse>() {
                        @Override
                        public void onSuccess(final OtaBooleanStringResponse response) {
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateKeyCallback.onSuccess(response);
                                }
                            });
                        }

                        @Override
                        public void onFailure(HttpStatus httpStatus, ApiCode apiCode) {
                            dispatchApiFailure(updateKeyCallback, httpStatus, apiCode);
                        }
                    });
                    int i8 = uID + 112 - 1;
                    counter = i8 % 128;
                    int i9 = i8 % 2;
                    return;
                }
            }
            String s;
            if (otaKeyRequest == null) {
                int i3 = counter;
                int i4 = i3 & 0x79;
                int i5 = i4 - ~-(-(i3 ^ 0x79 | i4)) - 1;
                uID = i5 % 128;
                if (i5 % 2 != 0) {}
                s = "OtaKeyRequest object cannot be null";
            } else {
                int i3 = uID;
                int i4 = (i3 & 0x14) + (i3 | 0x14);
                int i5 = (i4 & ~0) + (i4 | 0xffffffff);
                counter = i5 % 128;
                int i6 = i5 % 2;
                s = "OtaKeyRequest has missing mandatory fields";
            }
            throw new IllegalArgumentException(s);
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Ends the specified key
     *
     * @param otaKeyRequest an OtaKeyRequest contained the key's data to end
     */
    protected void endKey(final OtaKeyRequest otaKeyRequest, final EndKeyCallback endKeyCallback) {
        // Authentication is checked outside the lock, so an unauthenticated call never waits on
        // locker.
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        // Validation and queuing happen under locker. Concurrent endKey calls therefore enqueue
        // their requests in the order they acquire the lock.
        synchronized (this.locker) {
            if (otaKeyRequest == null || !otaKeyRequest.isValid()) {
                throw new IllegalArgumentException(otaKeyRequest == null ? "OtaKeyRequest object cannot be null"
                        : "OtaKeyRequest has missing mandatory fields");
            }
            // The API call is issued from databaseExecutor's single thread, so it starts only
            // after database work queued earlier has run. The exceptions above are still thrown
            // synchronously to the caller.
            this.databaseExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Any exception thrown by endKey2 surfaces on the executor thread, not to the
                    // caller of endKey.
                    mApi.endKey2(new OtaKeyPayload(otaKeyRequest), new ApiCallback<OtaBooleanStringResponse>() {
                        @Override
                        public void onSuccess(final OtaBooleanStringResponse response) {
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    endKeyCallback.onSuccess(response);
                                }
                            });
                        }

                        @Override
                        public void onFailure(HttpStatus httpStatus, ApiCode apiCode) {
                            dispatchApiFailure(endKeyCallback, httpStatus, apiCode);
                        }
                    });
                }
            });
        }
    }

    /**
     * Get the Key specified in keyId
     *
     * @param otaKeyRequest containing the keyId
     */
    protected void getKey(final OtaKeyRequest otaKeyRequest, final GetKeyCallback getKeyCallback) {
        // Throws CoreException when not authenticated, then IllegalArgumentException for a null or
        // invalid request. Otherwise the key is fetched asynchronously and the response is posted
        // to the main thread.
        int i = uID + 44;
        int i1 = ~i + ((i & ~0) << 1);
        counter = i1 % 128;
        l1: {
            if ((i1 % 2 == 0 ? 11 : 75) != 75) {
                boolean z = getSecurityManager().isAuthenticated();
                ((CalleBexService2) null).superHashCode();
                if (!z) {
                    break l1;
                }
            } else if (!getSecurityManager().isAuthenticated()) {
                break l1;
            }
            if ((otaKeyRequest != null ? 47 : 60) != 60) {
                int i2 = counter;
                int i3 = i2 & 0x5b;
                int i4 = i2 ^ 0x5b | i3;
                int i5 = (i3 ^ i4) + ((i4 & i3) << 1);
                uID = i5 % 128;
                int i6 = i5 % 2;
                if (otaKeyRequest.isValid()) {
                    // getKeyCallback must be non-null for a success to be delivered.
                    this.mApi.getKey2(new OtaKeyPayload(otaKeyRequest), new ApiCallback<OtaGetKeyResponse>() {
                        @Override
                        public void onSuccess(final OtaGetKeyResponse response) {
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    getKeyCallback.onSuccess(response);
                                }
                            });
                        }

                        @Override
                        public void onFailure(HttpStatus httpStatus, ApiCode apiCode) {
                            dispatchApiFailure(getKeyCallback, httpStatus, apiCode);
                        }
                    });
                    int i7 = uID;
                    int i8 = (i7 ^ 0x7d) + ((i7 & 0x7d) << 1);
                    counter = i8 % 128;
                    int i9 = i8 % 2;
                    return;
                }
            }
            String s;
            if (otaKeyRequest == null) {
                int i2 = counter;
                int i3 = i2 & 0x29;
                int i4 = -(-(i2 ^ 0x29 | i3));
                int i5 = (i3 & i4) + (i4 | i3);
                uID = i5 % 128;
                int i6 = i5 % 2;
                s = "OtaKeyRequest object cannot be null";
            } else {
                int i2 = counter;
                int i3 = (i2 ^ 0x13 | i2 & 0x13) << 1;
                int i4 = -(~i2 & 0x13 | i2 & ~0x13);
                int i5 = ((i3 | i4) << 1) - (i4 ^ i3);
                uID = i5 % 128;
                if (i5 % 2 != 0) {}
                s = "OtaKeyRequest has missing mandatory fields";
            }
            throw new IllegalArgumentException(s);
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Tears Bluetooth down only while a key is in use. With mUsedKey null the method changes
     * nothing.
     */
    final void killBluetooth() {
        int i = uID + 94;
        int i1 = (i & ~0) + (i | 0xffffffff);
        counter = i1 % 128;
        int i2 = i1 % 2 == 0 ? 38 : 98;
        int i3 = 0;
        l1: {
            if (i2 != 98) {
                Key mUsedKey = this.mUsedKey;
                ((CalleBexService2) null).superHashCode();
                if ((mUsedKey != null ? 99 : 3) != 99) {
                    break l1;
                }
            } else if ((this.mUsedKey != null ? 38 : 73) != 38) {
                break l1;
            }
            int i4 = counter;
            int i5 = i4 ^ 0x11;
            int i6 = -(-((i4 & 0x11) << 1));
            int i7 = (i5 & i6) + (i6 | i5);
            uID = i7 % 128;
            int i8 = i7 % 2;
            if ((this.mBleManager != null ? 1 : 0) != 0) {
                int i9 = counter;
                int i10 = ((i9 | 0x71) << 1) - (i9 ^ 0x71);
                uID = i10 % 128;
                OtaLogger.log((i10 % 2 != 0 ? 19 : 21) != 19 ? 5 : 4, "CalleBexService", "killing bluetooth !");
                // The listener is detached before close(), so the manager cannot call back into
                // this service while it closes.
                this.mBleManager.setBleListener((BleListener) null);
                this.mBleManager.close();
                // Cleared so that a later call skips this block. stopKeepServiceAlive runs only
                // when a manager was actually closed.
                this.mBleManager = null;
                stopKeepServiceAlive();
                int i11 = counter;
                int i12 = i11 & 0x37;
                int i13 = i11 ^ 0x37 | i12;
                int i14 = (i12 ^ i13) + ((i13 & i12) << 1);
                uID = i14 % 128;
                int i15 = i14 % 2;
            }
            // Runs whenever a key was in use, even if mBleManager was already null.
            setUsedKey(null);
            int i9 = counter + 121;
            uID = i9 % 128;
            int i10 = i9 % 2;
        }
        int i4 = counter;
        int i5 = i4 & 0x63;
        int i6 = i4 | 0x63;
        int i7 = ((i5 | i6) << 1) - (i6 ^ i5);
        uID = i7 % 128;
        if ((i7 % 2 != 0 ? 1 : i3) != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Fetches all keys from the server
     */
    protected void getKeys(final GetKeysCallback getKeysCallback) {
        // Takes no request argument, so authentication is the only synchronous check.
        // getKeysCallback must be non-null for a success to be delivered.
        int i = uID;
        int i1 = i & 0x79;
        int i2 = i ^ 0x79 | i1;
        int i3 = (i1 ^ i2) + ((i2 & i1) << 1);
        counter = i3 % 128;
        l1: {
            if ((i3 % 2 == 0 ? 66 : 90) != 90) {
                boolean z = getSecurityManager().isAuthenticated();
                int length = ((Object[]) null).length;
                if (!z) {
                    break l1;
                }
            } else if (!getSecurityManager().isAuthenticated()) {
                break l1;
            }
            this.mApi.getKeys2(new ApiCallback<OtaOtaKeyResponseArray>() {
                @Override
                public void onSuccess(final OtaOtaKeyResponseArray response) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            getKeysCallback.onSuccess(response);
                        }
                    });
                }

                @Override
                public void onFailure(HttpStatus httpStatus, ApiCode apiCode) {
                    dispatchApiFailure(getKeysCallback, httpStatus, apiCode);
                }
            });
            int i4 = uID;
            int i5 = i4 & 0x45;
            int i6 = (i4 | 0x45) & ~i5;
            int i7 = -(-(i5 << 1));
            int i8 = (i6 ^ i7) + ((i6 & i7) << 1);
            counter = i8 % 128;
            int i9 = i8 % 2;
            return;
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Runs synchronously and queries the local database on the caller's thread. Throws
     * CoreException when not authenticated and returns null when no key is in use.
     */
    protected OtaVehicleData getLastVehicleData() {
        int i = uID;
        int i1 = ((i ^ 0x73 | i & 0x73) << 1) - ~-(~i & 0x73 | i & ~0x73) - 1;
        counter = i1 % 128;
        int i2 = i1 % 2;
        int i3 = 6;
        VehicleSynthesis vehicleSynthesis = null;
        l1: {
            if ((i2 == 0 ? 83 : 6) != 6) {
                boolean z = getSecurityManager().isAuthenticated();
                int length = ((Object[]) null).length;
                if (!z) {
                    break l1;
                }
            } else if (!getSecurityManager().isAuthenticated()) {
                break l1;
            }
            Key mUsedKey = this.mUsedKey;
            int i4 = 0;
            if ((mUsedKey == null ? 1 : 0) != 0) {
                int i5 = uID + 15;
                counter = i5 % 128;
                OtaLogger.log((i5 % 2 == 0 ? 16 : 2) != 2 ? 58 : i3, "CalleBexService", "No used key for now...");
                int i6 = counter;
                int i7 = i6 & 0x69;
                int i8 = -(-(i6 | 0x69));
                int i9 = (i7 & i8) + (i8 | i7);
                uID = i9 % 128;
                int i10 = i9 % 2;
                return null;
            }
            Key usedKey = this.mUsedKey;
            // When the used key has no vehicle, vehicleSynthesis stays null and the mapper is
            // called with null.
            if ((usedKey.getVehicle() == null ? 0 : 1) != 1) {
                int i5 = uID;
                int i6 = i5 & 0x5f;
                int i7 = -(-(i5 ^ 0x5f | i6));
                int i8 = ((i6 | i7) << 1) - (i7 ^ i6);
                counter = i8 % 128;
                OtaLogger.log((i8 % 2 != 0 ? 1 : i4) == 0 ? 92 : i3, "VehicleSynthesisService",
                        "Vehicle is null in Key object");
            } else {
                long longValue = usedKey.getVehicle().getId().longValue();
                // Rows are sorted by _id descending and only one is read, so the newest synthesis
                // stored for this vehicle wins. When no row matches, executeSingle yields null and
                // the mapper receives null.
                vehicleSynthesis = (VehicleSynthesis) new Select().from(VehicleSynthesis.class)
                        .where("Vehicle = ?", Long.valueOf(longValue)).orderBy("_id DESC").executeSingle();
                int i5 = uID;
                int i6 = (i5 & 0x11) - ~-(-(i5 | 0x11)) - 1;
                counter = i6 % 128;
                if (i6 % 2 == 0) {}
            }
            OtaVehicleData vehicleData = VehicleDataMapper.toOtaVehicleData(vehicleSynthesis);
            int i5 = counter;
            int i6 = i5 ^ 0x35;
            int i7 = ((i5 & 0x35 | i6) << 1) - i6;
            uID = i7 % 128;
            int i8 = i7 % 2;
            return vehicleData;
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Synchronized on the service instance rather than on locker, so it does not exclude endKey.
     * Once authenticated, the callback always receives true.
     */
    protected synchronized void syncVehicleData(final SyncVehicleDataCallback syncVehicleDataCallback) {
        int i = counter;
        int i1 = i ^ 0x6b;
        int i2 = 1;
        int i3 = ((i & 0x6b | i1) << 1) - i1;
        uID = i3 % 128;
        l1: {
            if ((i3 % 2 != 0 ? 1 : 0) != 0) {
                boolean z = getSecurityManager().isAuthenticated();
                int length = ((Object[]) null).length;
                if (!z) {
                    break l1;
                }
            } else if (!getSecurityManager().isAuthenticated()) {
                break l1;
            }
            // The report is queued on databaseExecutor before being posted to the main thread. It
            // therefore arrives only after every task queued earlier on that executor has run.
            this.databaseExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            syncVehicleDataCallback.onSuccess(true);
                        }
                    });
                }
            });
            int i4 = uID;
            int i5 = i4 & 0x5f;
            int i6 = ((i4 ^ 0x5f | i5) << 1) - ~-((i4 | 0x5f) & ~i5) - 1;
            counter = i6 % 128;
            if ((i6 % 2 != 0 ? 0 : i2) != 0) {
                int i7 = 34 / 0;
                return;
            }
            return;
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Fetches a page of vehicles.
     *
     * @param otaVehicleRequest an OtaVehicleRequest holding the page and its size
     */
    protected void getVehicles(final OtaVehicleRequest otaVehicleRequest, final GetVehiclesCallback getVehiclesCallback) {
        // Throws CoreException when not authenticated, then IllegalArgumentException for a null or
        // invalid request. Otherwise one page is fetched asynchronously.
        int i = counter + 52 - 1;
        uID = i % 128;
        int i1 = i % 2;
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        l1: {
            if ((otaVehicleRequest != null ? 8 : 57) == 8) {
                int i2 = counter;
                int i3 = (i2 & ~0x43 | ~i2 & 0x43) - ~((i2 & 0x43) << 1) - 1;
                uID = i3 % 128;
                if ((i3 % 2 != 0 ? 39 : 23) != 39) {
                    if (!otaVehicleRequest.isValid()) {
                        break l1;
                    }
                } else {
                    boolean valid = otaVehicleRequest.isValid();
                    int length = ((Object[]) null).length;
                    if (!valid) {
                        break l1;
                    }
                }
                // Only page and size are copied from the request into the API call.
                PageRequest pageRequest = new PageRequest();
                pageRequest.setPage(otaVehicleRequest.getPage());
                pageRequest.setSize(otaVehicleRequest.getSize());
                // getVehiclesCallback must be non-null for a success to be delivered.
                this.mApi.getVehicles2(pageRequest, new ApiCallback<OtaVehicleArrayResponse>() {
                    @Override
                    public void onSuccess(final OtaVehicleArrayResponse response) {
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                getVehiclesCallback.onSuccess(response);
                            }
                        });
                    }

                    @Override
                    public void onFailure(HttpStatus httpStatus, ApiCode apiCode) {
                        dispatchApiFailure(getVehiclesCallback, httpStatus, apiCode);
                    }
                });
                int i4 = counter;
                int i5 = (i4 & ~0x15 | ~i4 & 0x15) + ((i4 & 0x15) << 1);
                uID = i5 % 128;
                int i6 = i5 % 2;
                return;
            }
        }
        String s;
        if (otaVehicleRequest == null) {
            int i2 = counter;
            int i3 = i2 ^ 0x7b;
            int i4 = (i2 & 0x7b | i3) << 1;
            int i5 = -i3;
            int i6 = (i4 & i5) + (i4 | i5);
            uID = i6 % 128;
            int i7 = i6 % 2;
            s = "OtaVehicleRequest object cannot be null";
        } else {
            int i2 = uID;
            int i3 = ((i2 | 0x51) << 1) - ~-(i2 ^ 0x51) - 1;
            counter = i3 % 128;
            if (i3 % 2 == 0) {}
            s = "OtaVehicleRequest has missing mandatory fields";
        }
        throw new IllegalArgumentException(s);
    }

    public abstract static class Task {
        public abstract void execute();
    }
}
