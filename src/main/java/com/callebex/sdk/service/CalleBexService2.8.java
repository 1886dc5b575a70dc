package com.callebex.sdk.service;
import android.app.Notification;
import android.app.Service;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.OtaNotificationInterface;
import com.callebex.sdk.R;
import com.callebex.sdk.api.VehicleKeyApi;
import com.callebex.sdk.core.converter.DataConverter;
import com.callebex.sdk.core.converter.EventByteUtil;
import com.callebex.sdk.core.receiver.SdkCallback;
import com.callebex.sdk.core.receiver.SdkStateListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.database.LogAction;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.cleanup.SynthesisRemover;
import com.callebex.sdk.database.keys.DatabaseCallbacks;
import com.callebex.sdk.database.keys.KeyRepository;
import com.callebex.sdk.scan.listener.BleVehicleDataListener;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.core.exception.CoreException;
import com.callebex.sdk.service.nfc.callback.NfcEventCallback;
import com.callebex.sdk.service.object.DoorsState;
import com.callebex.sdk.service.object.SyncState;
import com.callebex.sdk.service.object.response.OtaEvent;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;
import com.callebex.sdk.service.object.response.OtaVehicleData;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CalleBexService2 extends Service implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, SdkCallback, SdkStateListener {
	static int flowIndex;
	static int opCounter;

	
	VehicleKeyApi mApi;

	/**
	 * A single thread runs log writes and the log reset in submission order, off the caller's
	 * thread.
	 */
	Executor databaseExecutor = Executors.newSingleThreadExecutor();
	
	private void startKeepServiceAlive() {
		Notification notification = null;
		try {
			try {
				notification = ((OtaNotificationInterface) getApplication()).getNotification();
			} catch (ClassCastException e) {
				OtaLogger.log(Log.ERROR, "CalleBexService", "The Application class from the project does not implement the OtaNotificationInterface class");
			}
		} finally {
			if (null == notification) {
				OtaLogger.log(Log.WARN, "CalleBexService", "Notification was set to null, using Default notification object!");

				// API 17 and above build the notification with Notification.Builder; older levels
				// get a bare Notification.
				if (Build.VERSION.SDK_INT > 16) {
					notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).build();
				} else {
					notification = new Notification();
				}
			}
			startForeground(5198913, notification);
		}
	}

	private void stopKeepServiceAlive() {
		try {
            // Passing true also removes the foreground notification. Any failure is ignored.
            stopForeground(true);
        } catch(Exception e) {
			;
        }
	}
	
	private HashMap<Integer, NfcEventCallback> mNfcEventCallback = new HashMap<>();

	final class SynthesisReadCallback implements BleVehicleDataListener, Runnable {
		final EventValue eventValue;

		private SynthesisReadCallback(final EventValue eventValue) {
			this.eventValue = eventValue;
		}

		@Override
		public final void onSynthesisRead(final VehicleSynthesis synthesis) {
			OtaLogger.log(Log.DEBUG, "CalleBexService", "Vehicle synthesis read, saving...");
			final OtaOperation operation = EventByteUtil.toOperation(eventValue.getEventByte());
			final OtaState state = EventByteUtil.toState(eventValue.getEventByte());
			// The synthesis is only updated and saved when its text is present, but listeners are
			// notified in every case.
			if (synthesis != null && synthesis.getSynthesis() != null) {
               final DoorsState doorsState = EventByteUtil.toDoorsState(synthesis.getVehicleState(), eventValue.getEventByte());
                synthesis.setLastOperation(operation);
                synthesis.setLastState(state);
                synthesis.setDoorsState(doorsState);
                synthesis.setActionId(eventValue.getActionId());
                // Any operation other than a successful ENGINE_START clears the engine-running
                // flag.
                synthesis.getVehicleState().setEngineRunning(operation == OtaOperation.ENGINE_START && state == OtaState.OK);
                saveSynthesis(synthesis);
            }
			final String synth = (synthesis != null && synthesis.getSynthesis() != null) ? synthesis.getSynthesis() : "Error";
			log("listenBleEvent", "Registered listeners:" + mNfcEventCallback.size(), CalleBexService2.LogSource.CSM, "onActionPerformed", "Op:" + operation + ",St:" + state + ",Synth:" + synth, false);
			notifyOperation(operation, state);
		}
		@Override
		public final void onError(final BleError error) {
			if (error == BleError.OPERATION_IN_PROGRESS) {
				// Retrying on a new thread keeps the caller free, because run() blocks while the
				// BLE manager reports busy.
				new Thread(this).start();
			} else {
				OtaLogger.log(Log.DEBUG, "CalleBexService", "Cannot read synthesis because: " + error.toString());
				final OtaOperation operation = EventByteUtil.toOperation(eventValue.getEventByte());
				final OtaState state = EventByteUtil.toState(eventValue.getEventByte());
				log("listenBleEvent", "Registered listeners:" + mNfcEventCallback.size(), CalleBexService2.LogSource.CSM, "onActionPerformed", "Op:" + operation + ",St:" + state + ",Error:" + error, false);
				notifyOperation(operation, state);
			}
		}
		@Override
		public final void run() {
			// Wait until the BLE manager is no longer busy before retrying on the handler
			while (getBleManager().isBusy()) {
				try {
					Thread.sleep(200L);
				} catch (final InterruptedException ignore) { }
			}
			handler.post(new ActionRunnable(this));
		}
	}

	public boolean configureNetworkTimeouts(final int connectTimeoutInSeconds, final int readTimeoutInSeconds) {
		/*
		 * Automatically updates the rest API interface with the new configured timeouts
		 */
		if (getSecurityManager().getReadTimeout(20) != readTimeoutInSeconds || getSecurityManager().getConnectTimeout(10) != connectTimeoutInSeconds) { // Only reconfigure if one of the timeouts is different then the current
			// Both timeouts must be within 8..60 seconds inclusive: 8 and 60 pass, 7 and 61 are
			// rejected. Nothing is stored unless both pass.
			if (connectTimeoutInSeconds > 60 || connectTimeoutInSeconds < 8) {
				OtaLogger.log(Log.WARN, "CalleBexService", "Connect timeout not in min max value (8<<Value<<60");
				return false;
			} else if (readTimeoutInSeconds > 60 || readTimeoutInSeconds < 8) {
				OtaLogger.log(Log.WARN, "CalleBexService", "Read timeout not in min max value (8<<Value<<60");
				return false;
			} else {
				// Values are stored in the security manager before the API is reconfigured, so
				// later comparisons see the new values.
				getSecurityManager().setReadTimeout(readTimeoutInSeconds);
				getSecurityManager().setConnectTimeout(connectTimeoutInSeconds);
				mApi.configureTimeouts(connectTimeoutInSeconds, readTimeoutInSeconds);
				return true;
			}
		} else {
			OtaLogger.log(Log.WARN, "CalleBexService", "Same value referenced for timeouts, no need to initialize again!");
			return false;
		}
	}

	public OtaKey getOtaKey(final Long otaId, final String extId) {
		// Authentication is checked first, so an unauthenticated call throws CoreException even
		// with both ids null.
		if (!getSecurityManager().isAuthenticated()) {
			throw new CoreException("The SDK is not authenticated.");
		}
		// At least one of otaId or extId is required.
		if (otaId == null && extId == null) {
			throw new IllegalArgumentException("otaId or extId should be present");
		}
		return DataConverter.toOtaKey(KeyRepository.findKey(otaId, extId));
	}

    protected boolean cleanTokens(final OtaKey key) {
	    // Returns false for a null key or a key with no stored record. Otherwise the syntheses for
	    // that record's id are removed.
	    if (key != null) {
            final Model model = KeyRepository.findKey(key.getOtaId(), key.getExtId());
            if (model != null) {
                SynthesisRemover.removeByKeyId(model.getId());
                return true;
            }
        }
	    return false;
    }

    protected void enablePhoneGpsPosition(final boolean enabled) {
		getSecurityManager().setPhoneGpsEnabled(enabled);
	}

	@Override
	public void onConnected(Bundle bundle) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onConnectionSuspended(int i) {

	}


	@Override
	public void onBluetoothOff() {
		try {
			getBleManager().handleBluetoothOff();
			// If handleBluetoothOff throws, the foreground state is left as it is, because the
			// exception skips this call.
			stopKeepServiceAlive();
		} catch (Exception e) {

		}
	}

	public abstract static class Task {
		public abstract void execute();
	}

	enum LogSource {
		CSM,
		EXTERNAL,
		INTERNAL
	}

	synchronized final void log(final String location, final String message, final LogSource src, final String op, final String result, final boolean error) {
		databaseExecutor.execute(new LogTask(CalleBexService2.this, message, src, result, location, op, error));
	}

    private void resetLogState() {
        // Marks every stored LogAction NEW. An empty table is left untouched, and any database
        // error is ignored.
        databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<LogAction> actions = new Select().from(LogAction.class).execute();
                    if (actions != null && !actions.isEmpty()) {
                        DatabaseCallbacks.updateSyncState(actions, SyncState.NEW);
                    }
                } catch (final Exception ignore) { }
            }
        });
    }

	@Override
	public void onNfcAction(final EventValue eventValue, final VehicleSynthesis vehicleSynthesis) {
		final OtaEvent event = EventByteUtil.toEvent(eventValue.getEventByte());
		final OtaVehicleData vehicleData = DataConverter.toVehicleData(vehicleSynthesis);
		// Null callbacks are skipped. All callbacks run before the synthesis is saved.
		for (final NfcEventCallback callback : mNfcEventCallback.values()) {
			if (callback != null) {
				callback.onNfcEvent(event, vehicleData);
			}
		}
		saveSynthesis(vehicleSynthesis);
	}

	private int superHashCode() {
		return super.hashCode();
	}
}
