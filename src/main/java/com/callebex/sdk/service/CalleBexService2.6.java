package com.callebex.sdk.service;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.scan.listener.BleVehicleDataListener;
import com.callebex.sdk.core.converter.DataConverter;
import com.callebex.sdk.core.receiver.SdkCallback;
import com.callebex.sdk.core.receiver.SdkStateListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LastVehicleSynthesis;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.keys.KeyRepository;
import com.callebex.sdk.service.ble.callback.BleDisableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleEnableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionSixCallback;
import com.callebex.sdk.service.ble.callback.BleVehicleDataCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.core.exception.CoreException;

public class CalleBexService2 extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        SdkCallback,
        SdkStateListener {
    // Counters stepped on every call; their parity selects the guard branches below.
    static int stepCounter = 0;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread in posting order.
     */
    Handler mainThread = new Handler(Looper.getMainLooper());

    enum LogSource {CSM, EXTERNAL, INTERNAL}

    Key mUsedKey;
    /**
     * Static, so it is shared by every instance and method. Each update takes the result modulo
     * 128, keeping both counters within 0 to 127; for example, 100 + 73 = 173 becomes 45.
     */
    static int roundCounter = 0;

    public abstract static class Task {
        public abstract void execute2();

    }

    /**
     * Requires an authenticated SDK and throws CoreException otherwise. Every other failure is
     * reported through the callback, which may be null.
     */
    protected void unnamedActionSix(boolean isCommunicationResetExpected, final BleUnnamedActionSixCallback unnamedActionSixCallback) {
        int step = roundCounter + 73;
        stepCounter = step % 128;
        boolean authenticated = getSecurityManager().isAuthenticated();
        if (step % 2 != 0) {
            Object localObject = null;
            localObject.hashCode();
        }
        if (!authenticated) {
            throw new CoreException("The SDK is not authenticated.");
        } else if (getBleManager() == null) {
            step = roundCounter + 23;
            stepCounter = step % 128;
            if (step % 2 != 0) {
                int length = ((Object[]) null).length;
            }
            if (unnamedActionSixCallback != null) {
                roundCounter = (stepCounter + 109) % 128;
                // A missing BLE manager is reported as TOKENS_EMPTY, the same error as a missing
                // virtual key. With a null callback the caller gets no signal at all.
                unnamedActionSixCallback.onBleError(BleError.TOKENS_EMPTY);
                stepCounter = (roundCounter + 7) % 128;
            }
            step = roundCounter + 59;
            stepCounter = step % 128;
            if (step % 2 != 0) {
                int length = ((Object[]) null).length;
            }
        } else {
            // The lookup is keyed by mUsedKey; a null result is reported as TOKENS_EMPTY below.
            VirtualKey key = KeyRepository.getVirtualKey(mUsedKey, true);
            if (key != null) {
                // The listener is invoked by the BLE manager, not posted to the main thread, so
                // the callback runs on whatever thread the manager uses.
                getBleManager().performAction(isCommunicationResetExpected, getSecurityManager().getSessionToken(), VehicleAction.UNNAMED_ACTION_SIX, mUsedKey, key, new BleUnnamedActionSixListener() {
                    @Override
                    public void onUnnamedActionSix(boolean isCanResetExpected) {
                        if (unnamedActionSixCallback != null) {
                            unnamedActionSixCallback.onUnnamedActionSixDone(isCanResetExpected);
                        }
                    }

                    @Override
                    public void onBleError(final BleError bleError) {
                        // Only the error is logged here; success is passed on to the callback
                        // without a log entry.
                        log("unnamedActionSix", null, LogSource.EXTERNAL, "onBleError::" + bleError, null, false);
                        if (unnamedActionSixCallback != null) {
                            unnamedActionSixCallback.onBleError(bleError);
                        }
                    }
                });
                roundCounter = (stepCounter + 25) % 128;
            } else {
                step = stepCounter + 83;
                roundCounter = step % 128;
                if (step % 2 == 0) {
                    int trap = 86 / 0;
                }
                if (unnamedActionSixCallback != null) {
                    unnamedActionSixCallback.onBleError(BleError.TOKENS_EMPTY);
                    roundCounter = (stepCounter + 43) % 128;
                }
                step = roundCounter + 51;
                stepCounter = step % 128;
                if (step % 2 != 0) {
                    int length = ((Object[]) null).length;
                }
            }
        }
    }

    /**
     * Same contract as unnamedActionSix: unauthenticated throws, and a missing BLE manager or
     * virtual key gives TOKENS_EMPTY. This branch returns early, while the other branches fall
     * through to the end.
     */
    protected void enableEngine(boolean isCommunicationResetExpected, final BleEnableEngineCallback bleEnableEngineCallback) {
        stepCounter = (roundCounter + 117) % 128;
        int step;
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        } else if (getBleManager() == null) {
            step = stepCounter + 41;
            roundCounter = step % 128;
            if (step % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            if (bleEnableEngineCallback != null) {
                step = stepCounter + 97;
                roundCounter = step % 128;
                bleEnableEngineCallback.onBleError(BleError.TOKENS_EMPTY);
                if (step % 2 == 0) {
                    int trap = 34 / 0;
                }
                stepCounter = (roundCounter + 9) % 128;
            }
            roundCounter = (stepCounter + 81) % 128;
            return;
        } else {
            VirtualKey key = KeyRepository.getVirtualKey(mUsedKey, true);

            if (key != null) {
                // Completion and errors come straight from the BLE manager's thread; only
                // handleCsmDataCallback switches to the main thread.
                getBleManager().performAction(isCommunicationResetExpected, getSecurityManager().getSessionToken(), VehicleAction.ENABLE_ENGINE, mUsedKey, key, new BleEnableEngineListener() {
                    @Override
                    public void onEnableEngine() {
                        if (bleEnableEngineCallback != null) {
                            bleEnableEngineCallback.onEnableEngineDone();
                        }
                    }

                    @Override
                    public void onBleError(final BleError bleError) {
                        log("enableEngine", null, LogSource.EXTERNAL, "onBleError::" + bleError, null, false);
                        if (bleEnableEngineCallback != null) {
                            bleEnableEngineCallback.onBleError(bleError);
                        }
                    }
                });
                step = roundCounter + 43;
                stepCounter = step % 128;
                if (step % 2 != 0) {
                    Object localObject = null;
                    localObject.hashCode();
                }
            } else {
                stepCounter = (roundCounter + 117) % 128;
                if (bleEnableEngineCallback != null) {
                    step = roundCounter + 97;
                    stepCounter = step % 128;
                    bleEnableEngineCallback.onBleError(BleError.TOKENS_EMPTY);
                    if (step % 2 != 0) {
                        Object localObject = null;
                        localObject.hashCode();
                    }
                    stepCounter = (roundCounter + 95) % 128;
                }
                stepCounter = (roundCounter + 7) % 128;
            }
        }

    }

    /**
     * Same contract as enableEngine, using the DISABLE_ENGINE action.
     */
    protected void disableEngine(boolean isCommunicationResetExpected, final BleDisableEngineCallback bleDisableEngineCallback) {
        roundCounter = (stepCounter + 25) % 128;
        int step;
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        } else if (getBleManager() == null) {
            roundCounter = (stepCounter + 47) % 128;
            if (bleDisableEngineCallback != null) {
                step = stepCounter + 89;
                roundCounter = step % 128;
                bleDisableEngineCallback.onBleError(BleError.TOKENS_EMPTY);
                if (step % 2 == 0) {
                    Object localObject = null;
                    localObject.hashCode();
                }
                roundCounter = (stepCounter + 107) % 128;
            }
            step = stepCounter + 1;
            roundCounter = step % 128;
            if (step % 2 == 0) {
                int trap = 3 / 0;
            }
        } else {
            VirtualKey key = KeyRepository.getVirtualKey(mUsedKey, true);
            if (key != null) {
                getBleManager().performAction(isCommunicationResetExpected, getSecurityManager().getSessionToken(), VehicleAction.DISABLE_ENGINE, mUsedKey, key, new BleDisableEngineListener() {
                    @Override
                    public void onDisableEngine() {
                        if (bleDisableEngineCallback != null) {
                            bleDisableEngineCallback.onDisableEngineDone();
                        }
                    }

                    @Override
                    public void onBleError(final BleError bleError) {
                        log("disableEngine", null, LogSource.EXTERNAL, "onBleError::" + bleError, null, false);
                        if (bleDisableEngineCallback != null) {
                            bleDisableEngineCallback.onBleError(bleError);
                        }
                    }
                });
                step = roundCounter + 3;
                stepCounter = step % 128;
                if (step % 2 != 0) {
                    Object localObject = null;
                    localObject.hashCode();
                }
            } else {
                step = stepCounter + 25;
                roundCounter = step % 128;
                if (step % 2 == 0) {
                    int length = ((Object[]) null).length;
                }
                if (bleDisableEngineCallback != null) {
                    bleDisableEngineCallback.onBleError(BleError.TOKENS_EMPTY);
                    stepCounter = (roundCounter + 107) % 128;
                }
                roundCounter = (stepCounter + 65) % 128;
            }
        }

    }

    /**
     * Logs the CSM data, saves the synthesis and reports to the callback on the main thread. The
     * callback may be null, in which case only the logging and saving happen.
     */
    final void handleCsmDataCallback(final String csmCollectorName, final BleVehicleDataCallback callback, final VehicleSynthesis vehicleSynthesis) {
        String str;
        int step = roundCounter + 85;
        stepCounter = step % 128;
        if (step % 2 != 0) {
            Object localObject = null;
            localObject.hashCode();
        }
        if (vehicleSynthesis != null && vehicleSynthesis.getCsmData() != null) {
            roundCounter = (stepCounter + 87) % 128;
            str = vehicleSynthesis.getCsmData();
            stepCounter = (roundCounter + 57) % 128;
        } else {
            // This placeholder is only used in the log line below; it never reaches the callback.
            str = "Error";
            stepCounter = (roundCounter + 93) % 128;
        }

        log(csmCollectorName, null, LogSource.EXTERNAL, "onCsmData::" + str, null, true);

        // This runs before the callback check, so the synthesis is saved even when no callback is
        // given. It is also reached when the synthesis or its CSM data is null.
        final LastVehicleSynthesis saveSynthesis = saveSynthesis(vehicleSynthesis);
        if (callback != null) {
            step = stepCounter + 125;
            roundCounter = step % 128;
            if (step % 2 == 0) {
                int trap = 85 / 0;
            }
            if (vehicleSynthesis != null && vehicleSynthesis.getCsmData() != null) {
                // Both updates go through the main-thread handler, so they run in posting order:
                // the saved last synthesis reaches the callback first, then the one just received.
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onVehicleDataUpdated(DataConverter.fromLastSynthesis(saveSynthesis));
                    }
                });

                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onVehicleDataUpdated(DataConverter.fromSynthesis(vehicleSynthesis));
                    }
                });
                stepCounter = (roundCounter + 45) % 128;
            } else {
                // A missing synthesis and a synthesis without CSM data both reach the caller as
                // OPERATION_ABORTED, posted to the main thread.
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBleError(BleError.OPERATION_ABORTED);
                    }
                });
                step = roundCounter + 95;
                stepCounter = step % 128;
                if (step % 2 != 0) {
                    Object localObject = null;
                    localObject.hashCode();
                }
                return;
            }
        }
        step = stepCounter + 79;
        roundCounter = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }

    }

    /**
     * The authentication check sits outside the try, so CoreException still propagates. Any
     * failure while reading the state, including a null BLE manager, is logged at level 6 and
     * returned as DISCONNECTED.
     */
    protected BluetoothState getBluetoothState() {
        int step = stepCounter + 49;
        roundCounter = step % 128;
        boolean authenticated = getSecurityManager().isAuthenticated();
        if (step % 2 == 0) {
            int trap = 94 / 0;
        }
        if (!authenticated) {
            throw new CoreException("The SDK is not authenticated.");
        }

        BluetoothState bluetoothState;
        try {
            bluetoothState = getBleManager().getBluetoothState();
        } catch (Exception e) {
            OtaLogger.log(6, "CalleBexService", "getBluetoothState::Error::" + e.getMessage());
            return BluetoothState.DISCONNECTED;
        }
        roundCounter = (stepCounter + 57) % 128;
        return bluetoothState;
    }

    /**
     * True only when the Bluetooth state is exactly CONNECTED; every other state and every caught
     * error give false.
     */
    protected boolean isConnectedToVehicle() {
        roundCounter = (stepCounter + 101) % 128;
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }

        boolean connected;
        try {
            // getBluetoothState checks authentication again, but that check already passed above.
            // Any exception here makes the result false rather than propagating.
            connected = getBluetoothState() == BluetoothState.CONNECTED;
        } catch (Exception bleManagerIsNot) {
            OtaLogger.log(6, "CalleBexService", "isConnectedToVehicle::Error::" + bleManagerIsNot.getMessage());

            return false;
        }
        if (connected) {
            roundCounter = (stepCounter + 51) % 128;
            int step = roundCounter + 59;
            stepCounter = step % 128;
            if (step % 2 != 0) {
                int trap = 91 / 0;
            }
            return true;
        }
        roundCounter = (stepCounter + 111) % 128;
        return false;
    }

    /**
     * Requires authentication and throws CoreException otherwise; the flag comes unchanged from
     * the BLE manager.
     */
    protected boolean isOperationInProgress() {

        stepCounter = (roundCounter + 1) % 128;
        if (!getSecurityManager().isAuthenticated())
            throw new CoreException("The SDK is not authenticated.");
        boolean flag = getBleManager().isOperationInProgress();
        int step = stepCounter + 113;
        roundCounter = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return flag;
    }


    /**
     * Requires authentication. CSM data goes through handleCsmDataCallback, which posts to the
     * main thread. BLE errors are forwarded directly on the listener's thread.
     */
    protected void getVehicleData(final BleVehicleDataCallback vehicleCallback) {
        roundCounter = (stepCounter + 105) % 128;

        if (!(getSecurityManager().isAuthenticated())) {
            throw new CoreException("The SDK is not authenticated.");
        }

        getBleManager().getVehicleData(mUsedKey, true, getSecurityManager().getSessionToken(), new BleVehicleDataListener() {
            @Override
            public void onVehicleData(VehicleSynthesis vehicleSynthesis) {
                handleCsmDataCallback("getVehicleData", vehicleCallback, vehicleSynthesis);
            }

            @Override
            public void onBleError(final BleError bleError) {
                log("getVehicleData", null, LogSource.EXTERNAL, "onSdkBleError::" + bleError, null, false);
                if (vehicleCallback != null) {
                    vehicleCallback.onBleError(bleError);
                }
            }
        });

        int step = roundCounter + 19;
        stepCounter = step % 128;
        if (step % 2 != 0) {
            int trap = 95 / 0;
        }
    }
}
