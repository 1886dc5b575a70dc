package com.callebex.sdk.service;

import android.app.Service;
import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.keys.KeyRepository;
import com.callebex.sdk.core.receiver.SdkCallback;
import com.callebex.sdk.core.receiver.SdkStateListener;
import com.callebex.sdk.service.ble.callback.BleLockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionFiveCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionFourCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionOneCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionThreeCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionTwoCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.core.exception.CoreException;

/**
 * Service whose vehicle action methods all follow the same steps: the authentication check, the
 * BLE manager and virtual key lookups, and forwarding the result to an optional callback. A change
 * to one of these steps has to be repeated in all six methods.
 */
public class CalleBexService2 extends Service implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, SdkCallback,
		SdkStateListener {

	/** Shared step counters, updated across the service's methods. */
	static int primaryCounter;
	static int secondaryCounter;

	/**
	 * Key that every vehicle action below is sent with, and whose virtual key is looked up first.
	 * While that lookup returns null, every action fails with TOKENS_EMPTY.
	 */
	Key mUsedKey;

	/**
	 * Unit of work whose behaviour each subclass supplies in execute().
	 */
	public abstract static class Task {
		public abstract void execute();
	}

	enum LogSource {
		CSM, EXTERNAL, INTERNAL
	}

	/**
	 * Sends VehicleAction.LOCK_DOORS for mUsedKey and reports the outcome to the given callback,
	 * which may be null. An unauthenticated SDK throws a CoreException instead of reaching the
	 * callback. Every other failure before the request is sent is reported as
	 * BleError.TOKENS_EMPTY.
	 */
	protected void lockDoors(boolean repeatIfFail,
			final BleLockDoorsCallback bleLockDoorsCallback) {
		// This check runs first, so an unauthenticated call throws even when the callback is null
		// or there is no BLE manager.
		if (!getSecurityManager().isAuthenticated())
			throw new CoreException("The SDK is not authenticated.");

		// A missing BLE manager and a missing virtual key below both give TOKENS_EMPTY, so a
		// caller cannot tell the two cases apart from the error alone.
		if (getBleManager() == null) {
			if (bleLockDoorsCallback != null)
				bleLockDoorsCallback.onBleError(BleError.TOKENS_EMPTY);
		} else {
			// mUsedKey is read when the call is made, so assigning a different key to the field
			// afterwards does not change a request already passed to the BLE manager.
			final VirtualKey virtualKey = KeyRepository.getVirtualKey(
					mUsedKey, true);
			if (virtualKey == null) {
				if (bleLockDoorsCallback != null)
					bleLockDoorsCallback.onBleError(BleError.TOKENS_EMPTY);
			} else
				getBleManager().executeVehicleAction(repeatIfFail,
						getSecurityManager().getSecurityToken(),
						VehicleAction.LOCK_DOORS, mUsedKey, virtualKey,
						new BleLockDoorsCallback() {
							// Every result is forwarded unchanged. The wrapper's only extra work
							// is the notification cancel on success, and each forward is guarded
							// so a null caller callback is allowed.
							@Override
							public void onSuccess(
									com.callebex.sdk.database.core.Action action,
									com.callebex.sdk.database.vehicle.Vehicle vehicle,
									int batteryLevel) {
								// The notification is cancelled only when a request made with
								// repeatIfFail succeeds. Errors leave it in place, and a request
								// made without repeatIfFail never touches it here.
								if (repeatIfFail)
									cancelNotification();

								if (bleLockDoorsCallback != null)
									bleLockDoorsCallback.onSuccess(action,
											vehicle, batteryLevel);
							}

							@Override
							public void onBleError(
									com.callebex.sdk.service.ble.enumerator.BleError bleError) {
								if (bleLockDoorsCallback != null)
									bleLockDoorsCallback.onBleError(bleError);
							}

							@Override
							public void onCsmError(
									com.callebex.sdk.service.http.HttpStatusCode errorCode) {
								if (bleLockDoorsCallback != null)
									bleLockDoorsCallback.onCsmError(errorCode);
							}

							@Override
							public void onFatalError() {
								if (bleLockDoorsCallback != null)
									bleLockDoorsCallback.onFatalError();
							}
						});
		}
	}

	/**
	 * Same steps and error rules as lockDoors, but sends VehicleAction.UNNAMED_ACTION_ONE and
	 * reports to a BleUnnamedActionOneCallback.
	 */
	protected void unnamedActionOne(boolean repeatIfFail,
			final BleUnnamedActionOneCallback bleUnnamedActionOneCallback) {
		if (!getSecurityManager().isAuthenticated())
			throw new CoreException("The SDK is not authenticated.");

		if (getBleManager() == null) {
			if (bleUnnamedActionOneCallback != null)
				bleUnnamedActionOneCallback.onBleError(BleError.TOKENS_EMPTY);
		} else {
			final VirtualKey virtualKey = KeyRepository.getVirtualKey(
					mUsedKey, true);
			if (virtualKey == null) {
				if (bleUnnamedActionOneCallback != null)
					bleUnnamedActionOneCallback.onBleError(BleError.TOKENS_EMPTY);
			} else
				getBleManager().executeVehicleAction(repeatIfFail,
						getSecurityManager().getSecurityToken(),
						VehicleAction.UNNAMED_ACTION_ONE, mUsedKey, virtualKey,
						new BleUnnamedActionOneCallback() {
							@Override
							public void onSuccess(
									com.callebex.sdk.database.core.Action action,
									com.callebex.sdk.database.vehicle.Vehicle vehicle,
									int batteryLevel) {
								// As in lockDoors, the notification is cancelled only when a
								// request made with repeatIfFail succeeds.
								if (repeatIfFail)
									cancelNotification();

								if (bleUnnamedActionOneCallback != null)
									bleUnnamedActionOneCallback.onSuccess(
											action, vehicle, batteryLevel);
							}

							@Override
							public void onBleError(
									com.callebex.sdk.service.ble.enumerator.BleError bleError) {
								if (bleUnnamedActionOneCallback != null)
									bleUnnamedActionOneCallback
											.onBleError(bleError);
							}

							@Override
							public void onCsmError(
									com.callebex.sdk.service.http.HttpStatusCode errorCode) {
								if (bleUnnamedActionOneCallback != null)
									bleUnnamedActionOneCallback
											.onCsmError(errorCode);
							}

							@Override
							public void onFatalError() {
								if (bleUnnamedActionOneCallback != null)
									bleUnnamedActionOneCallback.onFatalError();
							}
						});
		}
	}

	/**
	 * Same steps and error rules as lockDoors, but sends VehicleAction.UNNAMED_ACTION_TWO and
	 * reports to a BleUnnamedActionTwoCallback.
	 */
	protected void unnamedActionTwo(boolean repeatIfFail,
			final BleUnnamedActionTwoCallback bleUnnamedActionTwoCallback) {
		if (!getSecurityManager().isAuthenticated())
			throw new CoreException("The SDK is not authenticated.");

		if (getBleManager() == null) {
			if (bleUnnamedActionTwoCallback != null)
				bleUnnamedActionTwoCallback.onBleError(BleError.TOKENS_EMPTY);
		} else {
			final VirtualKey virtualKey = KeyRepository.getVirtualKey(
					mUsedKey, true);
			if (virtualKey == null) {
				if (bleUnnamedActionTwoCallback != null)
					bleUnnamedActionTwoCallback.onBleError(BleError.TOKENS_EMPTY);
			} else
				getBleManager().executeVehicleAction(repeatIfFail,
						getSecurityManager().getSecurityToken(),
						VehicleAction.UNNAMED_ACTION_TWO, mUsedKey, virtualKey,
						new BleUnnamedActionTwoCallback() {
							@Override
							public void onSuccess(
									com.callebex.sdk.database.core.Action action,
									com.callebex.sdk.database.vehicle.Vehicle vehicle,
									int batteryLevel) {
								if (repeatIfFail)
									cancelNotification();

								if (bleUnnamedActionTwoCallback != null)
									bleUnnamedActionTwoCallback.onSuccess(
											action, vehicle, batteryLevel);
							}

							@Override
							public void onBleError(
									com.callebex.sdk.service.ble.enumerator.BleError bleError) {
								if (bleUnnamedActionTwoCallback != null)
									bleUnnamedActionTwoCallback
											.onBleError(bleError);
							}

							@Override
							public void onCsmError(
									com.callebex.sdk.service.http.HttpStatusCode errorCode) {
								if (bleUnnamedActionTwoCallback != null)
									bleUnnamedActionTwoCallback
											.onCsmError(errorCode);
							}

							@Override
							public void onFatalError() {
								if (bleUnnamedActionTwoCallback != null)
									bleUnnamedActionTwoCallback.onFatalError();
							}
						});
		}
	}

	/**
	 * Same steps and error rules as lockDoors, but sends VehicleAction.UNNAMED_ACTION_THREE and
	 * reports to a BleUnnamedActionThreeCallback.
	 */
	protected void unnamedActionThree(boolean repeatIfFail,
			final BleUnnamedActionThreeCallback bleUnnamedActionThreeCallback) {
		if (!getSecurityManager().isAuthenticated())
			throw new CoreException("The SDK is not authenticated.");

		if (getBleManager() == null) {
			if (bleUnnamedActionThreeCallback != null)
				bleUnnamedActionThreeCallback
						.onBleError(BleError.TOKENS_EMPTY);
		} else {
			final VirtualKey virtualKey = KeyRepository.getVirtualKey(
					mUsedKey, true);
			if (virtualKey == null) {
				if (bleUnnamedActionThreeCallback != null)
					bleUnnamedActionThreeCallback
							.onBleError(BleError.TOKENS_EMPTY);
			} else
				getBleManager().executeVehicleAction(repeatIfFail,
						getSecurityManager().getSecurityToken(),
						VehicleAction.UNNAMED_ACTION_THREE, mUsedKey,
						virtualKey, new BleUnnamedActionThreeCallback() {
							@Override
							public void onSuccess(
									com.callebex.sdk.database.core.Action action,
									com.callebex.sdk.database.vehicle.Vehicle vehicle,
									int batteryLevel) {
								if (repeatIfFail)
									cancelNotification();

								if (bleUnnamedActionThreeCallback != null)
									bleUnnamedActionThreeCallback.onSuccess(
											action, vehicle, batteryLevel);
							}

							@Override
							public void onBleError(
									com.callebex.sdk.service.ble.enumerator.BleError bleError) {
								if (bleUnnamedActionThreeCallback != null)
									bleUnnamedActionThreeCallback
											.onBleError(bleError);
							}

							@Override
							public void onCsmError(
									com.callebex.sdk.service.http.HttpStatusCode errorCode) {
								if (bleUnnamedActionThreeCallback != null)
									bleUnnamedActionThreeCallback
											.onCsmError(errorCode);
							}

							@Override
							public void onFatalError() {
								if (bleUnnamedActionThreeCallback != null)
									bleUnnamedActionThreeCallback
											.onFatalError();
							}
						});
		}
	}

	/**
	 * Same steps and error rules as lockDoors, but sends VehicleAction.UNNAMED_ACTION_FOUR and
	 * reports to a BleUnnamedActionFourCallback.
	 */
	protected void unnamedActionFour(boolean repeatIfFail,
			final BleUnnamedActionFourCallback bleUnnamedActionFourCallback) {
		if (!getSecurityManager().isAuthenticated())
			throw new CoreException("The SDK is not authenticated.");

		if (getBleManager() == null) {
			if (bleUnnamedActionFourCallback != null)
				bleUnnamedActionFourCallback
						.onBleError(BleError.TOKENS_EMPTY);
		} else {
			final VirtualKey virtualKey = KeyRepository.getVirtualKey(
					mUsedKey, true);
			if (virtualKey == null) {
				if (bleUnnamedActionFourCallback != null)
					bleUnnamedActionFourCallback
							.onBleError(BleError.TOKENS_EMPTY);
			} else
				getBleManager().executeVehicleAction(repeatIfFail,
						getSecurityManager().getSecurityToken(),
						VehicleAction.UNNAMED_ACTION_FOUR, mUsedKey,
						virtualKey, new BleUnnamedActionFourCallback() {
							@Override
							public void onSuccess(
									com.callebex.sdk.database.core.Action action,
									com.callebex.sdk.database.vehicle.Vehicle vehicle,
									int batteryLevel) {
								if (repeatIfFail)
									cancelNotification();

								if (bleUnnamedActionFourCallback != null)
									bleUnnamedActionFourCallback.onSuccess(
											action, vehicle, batteryLevel);
							}

							@Override
							public void onBleError(
									com.callebex.sdk.service.ble.enumerator.BleError bleError) {
								if (bleUnnamedActionFourCallback != null)
									bleUnnamedActionFourCallback
											.onBleError(bleError);
							}

							@Override
							public void onCsmError(
									com.callebex.sdk.service.http.HttpStatusCode errorCode) {
								if (bleUnnamedActionFourCallback != null)
									bleUnnamedActionFourCallback
											.onCsmError(errorCode);
							}

							@Override
							public void onFatalError() {
								if (bleUnnamedActionFourCallback != null)
									bleUnnamedActionFourCallback
											.onFatalError();
							}
						});
		}
	}

	/**
	 * Same steps and error rules as lockDoors, but sends VehicleAction.UNNAMED_ACTION_FIVE and
	 * reports to a BleUnnamedActionFiveCallback.
	 */
	protected void unnamedActionFive(boolean repeatIfFail,
			final BleUnnamedActionFiveCallback bleUnnamedActionFiveCallback) {
		if (!getSecurityManager().isAuthenticated())
			throw new CoreException("The SDK is not authenticated.");

		if (getBleManager() == null) {
			if (bleUnnamedActionFiveCallback != null)
				bleUnnamedActionFiveCallback
						.onBleError(BleError.TOKENS_EMPTY);
		} else {
			final VirtualKey virtualKey = KeyRepository.getVirtualKey(
					mUsedKey, true);
			if (virtualKey == null) {
				if (bleUnnamedActionFiveCallback != null)
					bleUnnamedActionFiveCallback
							.onBleError(BleError.TOKENS_EMPTY);
			} else
				getBleManager().executeVehicleAction(repeatIfFail,
						getSecurityManager().getSecurityToken(),
						VehicleAction.UNNAMED_ACTION_FIVE, mUsedKey,
						virtualKey, new BleUnnamedActionFiveCallback() {
							@Override
							public void onSuccess(
									com.callebex.sdk.database.core.Action action,
									com.callebex.sdk.database.vehicle.Vehicle vehicle,
									int batteryLevel) {
								if (repeatIfFail)
									cancelNotification();

								if (bleUnnamedActionFiveCallback != null)
									bleUnnamedActionFiveCallback.onSuccess(
											action, vehicle, batteryLevel);
							}

							@Override
							public void onBleError(
									com.callebex.sdk.service.ble.enumerator.BleError bleError) {
								if (bleUnnamedActionFiveCallback != null)
									bleUnnamedActionFiveCallback
											.onBleError(bleError);
							}

							@Override
							public void onCsmError(
									com.callebex.sdk.service.http.HttpStatusCode errorCode) {
								if (bleUnnamedActionFiveCallback != null)
									bleUnnamedActionFiveCallback
											.onCsmError(errorCode);
							}

							@Override
							public void onFatalError() {
								if (bleUnnamedActionFiveCallback != null)
									bleUnnamedActionFiveCallback
											.onFatalError();
							}
						});
		}
	}
}
