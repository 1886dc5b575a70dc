package com.callebex.sdk.service;

import android.app.Service;
import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.core.receiver.SdkCallback;
import com.callebex.sdk.core.receiver.SdkStateListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LastVehicleSynthesis;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.dao.KeyDao;
import com.callebex.sdk.database.repository.KeyRepository;
import com.callebex.sdk.service.ble.callback.BleUnlockDoorsCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.core.exception.CoreException;

/**
 * Android service of the SDK.
 */
public class CalleBexService2 extends Service
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        SdkCallback, SdkStateListener {

    static int flowIndex;
    static int opCounter;

    // CSM version
    Float csmVersion;

    Key mUsedKey;

    // Origin of a log entry
    enum LogSource {
        CSM, EXTERNAL, INTERNAL
    }

    public abstract static class Task {
        public abstract void execute2();
    }

    /**
     * Returns null without saving anything when the synthesis or its reference is missing, or when
     * no used key can be found. Once a used key is set, the raw synthesis is saved even if the key
     * has no vehicle.
     */
    private LastVehicleSynthesis saveSynthesis(VehicleSynthesis synthesis) {
        if (synthesis != null && synthesis.getReference() != null) {
            // Make sure a used key is set
            if (this.mUsedKey == null) {
                Key key = KeyDao.getUsedKey();
                if (key == null) {
                    OtaLogger.log(6, "CalleBexService", "No used key found ??!!");
                    return null;
                }
                // The key loaded from the database becomes the service's used key for later calls,
                // not only for this one.
                this.setUsedKey(key);
            }

            // Save Result with all data related to the last vehicle synthesis report
            synthesis.save();

            this.syncVehicleData(null);

            // The synthesis saved above stays stored even when this check returns null.
            if (this.mUsedKey.getVehicle() == null) {
                OtaLogger.log(6, "LastVehicleSynthesisService", "No vehicle found in key object, abort command");
                return null;
            }

            // Compute last vehicle synth values, save into database
            LastVehicleSynthesis lastVehicleSynth = this.mUsedKey.getVehicle().getLastSynthesis();
            if (lastVehicleSynth == null) {
                // This is the first synthesis received for this vehicle, so create it
                lastVehicleSynth = new LastVehicleSynthesis();
            }

            // Only keep a higher mileage
            if (synthesis.getVehicleData().getMileageCurrent() > lastVehicleSynth.getMileage()) {
                lastVehicleSynth.setMileage(synthesis.getVehicleData().getMileageCurrent());
                lastVehicleSynth.setMileageDate(synthesis.getVehicleData().getDate().toDate());
            }
            if (synthesis.getVehicleData().getEnergyCurrent() != lastVehicleSynth.getEnergy()) {
                // An energy value of -1 never overwrites the stored energy or its date.
                if (synthesis.getVehicleData().getEnergyCurrent() != -1) {
                    lastVehicleSynth.setEnergy(synthesis.getVehicleData().getEnergyCurrent());
                    lastVehicleSynth.setEnergyDate(synthesis.getVehicleData().getDate().toDate());
                }
            }
            // Always store units
            lastVehicleSynth.setOdometerUnit(synthesis.getVehicleData().getOdometerUnit());
            lastVehicleSynth.setEnergyType(synthesis.getVehicleData().getEnergyType());
            lastVehicleSynth.setFuelUnit(synthesis.getVehicleData().getFuelUnit());
            if (synthesis.getOdometer() != null) {
                lastVehicleSynth.setOdometer(synthesis.getOdometer());
            }
            // Always store engine state (stopped or started)
            lastVehicleSynth.setEngineRunning(synthesis.getVehicleData().isEngineRunning());

            // The four eco fields are only copied together, when an eco state is present.
            if (synthesis.getEcoState() != null) {
                lastVehicleSynth.setEcoScore(synthesis.getEcoScore());
                lastVehicleSynth.setTripScore(synthesis.getTripScore());
                lastVehicleSynth.setDrivingScore(synthesis.getDrivingScore());
                lastVehicleSynth.setEcoState(synthesis.getEcoState());
            }

            // Consumption values are only stored when both are non-zero
            if (synthesis.getConsumption() != 0) {
                if (synthesis.getConsumed() != 0) {
                    lastVehicleSynth.setConsumed(synthesis.getConsumed());
                    lastVehicleSynth.setConsumption(synthesis.getConsumption());
                    lastVehicleSynth.setAverageConsumption(synthesis.getAverageConsumption());
                }
            }

            // Always save the last valid values
            lastVehicleSynth.setLastUpdate(synthesis.getVehicleData().getDate().toDate());
            lastVehicleSynth.setBatteryVoltage(synthesis.getVehicleData().getBatteryVoltage());
            lastVehicleSynth.setActiveDtcErrorCode(synthesis.getVehicleData().getActiveDtcErrorCode());

            lastVehicleSynth.setConnectedToLoader(synthesis.getVehicleData().isConnectedToLoader());
            lastVehicleSynth.setMalfunctionIndicatorLamp(synthesis.getVehicleData().isMalfunctionIndicatorLamp());

            lastVehicleSynth.save();
            return lastVehicleSynth;
        } else {
            return null;
        }
    }


    /**
     * Throws CoreException when not authenticated, before any callback runs. The callback may be
     * null, so every forward to it is guarded.
     */
    protected void unlockDoors(boolean startVehicle,
                               BleUnlockDoorsCallback bleUnlockDoorsCallback) {
        if (this.getSecurityManager().isAuthenticated()) {
            if (this.getBleManager() != null) {
                // Go for BLE
                VirtualKey offlineToken = KeyRepository.getVirtualKey(this.mUsedKey, true);
                // No virtual key for the used key means the command is never sent.
                if (offlineToken == null) {
                    if (bleUnlockDoorsCallback != null) {
                        bleUnlockDoorsCallback.onBleError(BleError.TOKENS_EMPTY);
                    }
                } else {

                    // startVehicle is passed in the position where the other overload passes
                    // online.
                    this.getBleManager().sendVehicleAction(
                            startVehicle,
                            this.getSecurityManager().getSession(),
                            VehicleAction.UNLOCK_DOORS,
                            this.mUsedKey,
                            offlineToken,
                            new LockUnlockDoorsCallback() {
                                @Override
                                public void onBleError(BleError error) {
                                    if (bleUnlockDoorsCallback != null) {
                                        bleUnlockDoorsCallback.onBleError(error);
                                    }
                                }

                                @Override
                                public void onPowerLevelUpdated() {
                                    if (bleUnlockDoorsCallback != null) {
                                        bleUnlockDoorsCallback.onPowerLevelUpdate();
                                    }
                                }

                                @Override
                                public void onSynthesisReceived(VehicleSynthesis synthese) {
                                    if (bleUnlockDoorsCallback != null) {
                                        bleUnlockDoorsCallback.onSynthesisUptodate(saveSynthesis(synthese));
                                    }
                                }
                            });
                }
            } else {
                if (bleUnlockDoorsCallback != null) {
                    bleUnlockDoorsCallback.onBleError(BleError.TOKENS_EMPTY);
                }
            }
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }

    /**
     * Same flow as the overload above, but the vehicle action depends on the CSM version and
     * onlyStart.
     */
    protected void unlockDoors(final boolean online, final boolean onlyStart,
                               final BleUnlockDoorsCallback bleUnlockDoorsCallback) {
        if (this.getSecurityManager().isAuthenticated()) {
            if (this.getBleManager() != null) {
                // Define vehicle action
                VehicleAction action;
                // Only a known CSM version of 12.0 or more, with onlyStart false, gives
                // UNLOCK_DOORS_NO_AUTH_START. For example, 11.5 or a null version gives
                // UNLOCK_DOORS.
                if ((csmVersion != null) && (csmVersion >= 12.0F) && !onlyStart) {
                    action = VehicleAction.UNLOCK_DOORS_NO_AUTH_START;
                } else {
                    action = VehicleAction.UNLOCK_DOORS;
                }
                // Go for BLE
                VirtualKey offlineToken = KeyRepository.getVirtualKey(this.mUsedKey, true);
                if (offlineToken == null) {
                    if (bleUnlockDoorsCallback != null) {
                        bleUnlockDoorsCallback.onBleError(BleError.TOKENS_EMPTY);
                    }
                    return;
                } else {

                    this.getBleManager().sendVehicleAction(
                            online,
                            this.getSecurityManager().getSession(),
                            action,
                            this.mUsedKey, offlineToken,
                            new LockUnlockDoorsCallback() {
                                @Override
                                public void onBleError(BleError error) {
                                    if (bleUnlockDoorsCallback != null) {
                                        bleUnlockDoorsCallback.onBleError(error);
                                    }
                                }

                                @Override
                                public void onPowerLevelUpdated() {
                                    if (bleUnlockDoorsCallback != null) {
                                        bleUnlockDoorsCallback.onPowerLevelUpdate();
                                    }
                                }

                                @Override
                                public void onSynthesisReceived(VehicleSynthesis synthese) {
                                    if (bleUnlockDoorsCallback != null) {
                                        bleUnlockDoorsCallback.onSynthesisUptodate(saveSynthesis(synthese));
                                    }
                                }
                            });
                }
            } else {
                if (bleUnlockDoorsCallback != null) {
                    bleUnlockDoorsCallback.onBleError(BleError.TOKENS_EMPTY);
                }
            }
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }
}
