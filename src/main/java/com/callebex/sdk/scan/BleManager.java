package com.callebex.sdk.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.core.util.BytesFormatter;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.RtcTime;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.keys.KeyRepository;
import com.callebex.sdk.scan.callback.ApiResponseListener;
import com.callebex.sdk.scan.callback.BleDisconnectListener;
import com.callebex.sdk.scan.callback.BleEventListener;
import com.callebex.sdk.scan.callback.BleLinkListener;
import com.callebex.sdk.scan.callback.BleScanListener;
import com.callebex.sdk.scan.callback.ConnectResultListener;
import com.callebex.sdk.scan.callback.RssiCallback;
import com.callebex.sdk.scan.callback.RtcTimeCallback;
import com.callebex.sdk.scan.listener.BleListener;
import com.callebex.sdk.scan.listener.BleVehicleDataListener;
import com.callebex.sdk.scan.listener.VehicleActionListener;
import com.callebex.sdk.service.ble.callback.BleErrorCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.google.android.gms.common.api.GoogleApiClient;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The link to the used key's vehicle: finds its box by the name its virtual keys give, connects
 * over GATT and runs one request at a time on it.
 * <p>
 * The box's GATT layout: one service, SERVICE_UUID, with a COMMAND_UUID characteristic the phone
 * writes frames to and an ANSWER_UUID characteristic the box notifies its frames on. A frame is
 * its type byte, then its data:
 * <pre>
 * VERSIONS     phone: -                 box: CSM version, BLE version (floats)
 * ACTION       phone: action (VehicleAction ordinal), flag (0/1), key id (long), token length,
 *                     token (the virtual key's SK1 then SK2), session token (UTF-8)
 *              box:   status (0 = done, else an index in STATUS)
 * SYNTHESIS    phone: session token (UTF-8)
 *              box:   a csm.Synthesis block and its flag byte, then GPS, then block 2 when flagged
 * GPS          box:   a csm.GpsPosition
 * EVENT        box, any time: a csm.EventValue
 * TIME_RANDOM  phone: -                 box: status (0 = its clock is set, else why it needs the
 *                     time), the random the key backend encrypts the time with
 * TIME_SET     phone: the key backend's encrypted time (UTF-8)   box: status
 * </pre>
 * Numbers are big-endian. The listeners are called on the thread that reports to this manager.
 */
public class BleManager extends TimedTask implements ScanController.ScanCallback {

    public static final UUID SERVICE_UUID = UUID.fromString("0000ca00-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND_UUID = UUID.fromString("0000ca01-0000-1000-8000-00805f9b34fb");
    public static final UUID ANSWER_UUID = UUID.fromString("0000ca02-0000-1000-8000-00805f9b34fb");
    /**
     * The standard client characteristic configuration, written to receive ANSWER's notifications.
     */
    public static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final byte VERSIONS = 1;
    public static final byte ACTION = 2;
    public static final byte SYNTHESIS = 3;
    public static final byte GPS = 4;
    public static final byte EVENT = 5;
    public static final byte TIME_RANDOM = 6;
    public static final byte TIME_SET = 7;

    /**
     * The errors a box's status byte gives; 0 is success.
     */
    public static final List<BleError> STATUS = Arrays.asList(null, BleError.NO_TIME_SET, BleError.KEY_INVALID,
            BleError.KEY_TOO_EARLY, BleError.KEY_TOO_LATE, BleError.UNKNOWN);

    static final int ACTION_TIME_OUT_MS = 10 * 1000;
    static final int RSSI_READS = 10;

    // Timer ids
    private static final int REQUEST = 0;
    private static final int RSSI = 1;

    private static Context appContext;

    private final Context context;
    private final Key key;
    private final GoogleApiClient googleClient;
    private final String vehicleName;
    private final ScanController scanner;
    private final List<BleListener> listeners = new CopyOnWriteArrayList<>();

    private BluetoothState state = BluetoothState.DISCONNECTED;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic command;
    private int rssi;
    private ConnectResultListener connectListener;
    private BleDisconnectListener disconnectListener;
    private BleScanListener scanListener;
    private RtcTimeCallback rtcTimeCallback;
    private RssiCallback rssiCallback;
    private int rssiReadsLeft;

    // The request in flight: its frame type, listener and, for an action, what follows it. The
    // service polls isOperationInProgress from another thread.
    private byte requestType;
    private volatile BleErrorCallback request;
    private VehicleAction action;
    private String sessionToken;
    private volatile VehicleDataReader reader;

    public BleManager(final Context context, final Key key, final GoogleApiClient googleClient) {
        super("BleManager");
        this.context = context.getApplicationContext();
        appContext = this.context;
        this.key = key;
        this.googleClient = googleClient;
        final VirtualKey virtualKey = KeyRepository.getVirtualKey(key, false);
        this.vehicleName = virtualKey != null ? virtualKey.getBluetoothName() : null;
        this.scanner = new ScanImpl(this);
    }

    /**
     * The application context of the last manager made; SynthesisReader checks the phone's
     * location permissions with it.
     */
    static Context getContext() {
        return appContext;
    }

    public void setBleListener(final BleListener listener) {
        listeners.clear();
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void addCallback(final BleEventListener listener) {
        listeners.add(listener);
    }

    public BluetoothState getBluetoothState() {
        return state;
    }

    public boolean isOperationInProgress() {
        return request != null || reader != null;
    }

    private static boolean isBluetoothOn() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private void setState(final BluetoothState newState) {
        final BluetoothState oldState = state;
        if (newState != oldState) {
            state = newState;
            OtaLogger.log(Log.INFO, "BleManager", "state " + oldState + " -> " + newState);
            for (final BleListener listener : listeners) {
                listener.onBluetoothStateChanged(newState, oldState);
            }
        }
    }

    /**
     * Scans for the vehicle until it is found or stopScan is called.
     */
    public void startScan(final BleScanListener listener) {
        if (!isBluetoothOn()) {
            listener.onBleError(BleError.BLE_NOT_AVAILABLE);
        } else if (scanner.startScan(vehicleName, false)) {
            scanListener = listener;
        } else {
            listener.onBleError(BleError.OPERATION_IN_PROGRESS);
        }
    }

    public void stopScan() {
        scanListener = null;
        scanner.stopScan();
    }

    /**
     * Finds the vehicle (a scan of 10 s at most) and connects to its box.
     */
    public void connect(final ConnectResultListener listener) {
        if (!isBluetoothOn()) {
            listener.onConnectionError(0, BleError.BLE_NOT_AVAILABLE);
        } else if (state == BluetoothState.CONNECTED) {
            listener.onConnectionError(rssi, BleError.ALREADY_CONNECTED);
        } else if (state != BluetoothState.DISCONNECTED || !scanner.startScan(vehicleName, true)) {
            listener.onConnectionError(0, BleError.OPERATION_IN_PROGRESS);
        } else {
            connectListener = listener;
            setState(BluetoothState.CONNECTING);
        }
    }

    @Override
    public void onDeviceFound(final BluetoothDevice device, final int rssi, final byte advertisedByte, final float temperature) {
        this.rssi = rssi;
        if (state == BluetoothState.CONNECTING && gatt == null) {
            gatt = device.connectGatt(context, false, gattCallback);
        } else if (scanListener != null) {
            final BleScanListener listener = scanListener;
            scanListener = null;
            listener.onDeviceFound();
        }
    }

    @Override
    public void onCycleFailed(final int errorCode) {
        endScan(BleError.BLE_NOT_AVAILABLE);
    }

    @Override
    public void onCycleCompleted() {
        endScan(BleError.NOT_CONNECTED);
    }

    @Override
    public void onUnlimitedCycleEnded() {
    }

    private void endScan(final BleError error) {
        if (state == BluetoothState.CONNECTING && gatt == null) {
            connectionLost(error);
        } else if (scanListener != null) {
            final BleScanListener listener = scanListener;
            scanListener = null;
            listener.onBleError(error);
        }
    }

    public void disconnect(final BleDisconnectListener listener) {
        if (gatt == null || state != BluetoothState.CONNECTED) {
            listener.onBleError(BleError.NOT_CONNECTED);
        } else {
            disconnectListener = listener;
            setState(BluetoothState.DISCONNECTING);
            gatt.disconnect();
        }
    }

    /**
     * Drops the link without telling anyone but the state listeners.
     */
    public void close() {
        stopScan();
        connectListener = null;
        disconnectListener = null;
        connectionLost(BleError.OPERATION_ABORTED);
    }

    /**
     * The phone's Bluetooth was turned off: the link is gone.
     */
    public void handleBluetoothOff() {
        connectionLost(BleError.BLE_NOT_AVAILABLE);
    }

    /**
     * Ends the link and everything waiting on it with this error, or as a disconnection asked for.
     */
    private void connectionLost(final BleError error) {
        stopRssiRead();
        if (gatt != null) {
            final BluetoothGatt closing = gatt;
            gatt = null;
            closing.disconnect();
            closing.close();
        }
        command = null;
        if (connectListener != null) {
            final ConnectResultListener listener = connectListener;
            connectListener = null;
            listener.onConnectionError(rssi, error);
        }
        final BleErrorCallback pending = finishRequest();
        if (pending != null) {
            pending.onBleError(error);
        }
        setState(BluetoothState.DISCONNECTED);
        if (disconnectListener != null) {
            final BleDisconnectListener listener = disconnectListener;
            disconnectListener = null;
            listener.onDisconnected();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt link, final int status, final int newState) {
            if (link != gatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                link.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionLost(BleError.NOT_CONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt link, final int status) {
            final BluetoothGattService service = link.getService(SERVICE_UUID);
            final BluetoothGattCharacteristic answer = service != null ? service.getCharacteristic(ANSWER_UUID) : null;
            command = service != null ? service.getCharacteristic(COMMAND_UUID) : null;
            if (command == null || answer == null) {
                connectionLost(BleError.UNKNOWN);
                return;
            }
            link.setCharacteristicNotification(answer, true);
            final BluetoothGattDescriptor descriptor = answer.getDescriptor(NOTIFY_DESCRIPTOR_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            link.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt link, final BluetoothGattDescriptor descriptor, final int status) {
            final ConnectResultListener listener = connectListener;
            connectListener = null;
            setState(BluetoothState.CONNECTED);
            if (listener != null) {
                listener.onConnected(rssi);
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt link, final BluetoothGattCharacteristic characteristic) {
            onFrame(characteristic.getValue());
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt link, final int rssi, final int status) {
            final RssiCallback callback = rssiCallback;
            if (callback != null) {
                rssiReadsLeft--;
                if (rssiReadsLeft > 0) {
                    startTimer(RSSI, 1000);
                } else {
                    rssiCallback = null;
                }
                callback.onRssiRead(rssi, rssiReadsLeft);
            }
        }
    };

    /**
     * Sends a request's frame, unless the link is down or another request runs.
     */
    private boolean send(final byte type, final byte[] data, final BleErrorCallback listener) {
        if (command == null || state != BluetoothState.CONNECTED) {
            listener.onBleError(BleError.NOT_CONNECTED);
            return false;
        }
        if (isOperationInProgress()) {
            listener.onBleError(BleError.OPERATION_IN_PROGRESS);
            return false;
        }
        requestType = type;
        request = listener;
        startTimer(REQUEST, ACTION_TIME_OUT_MS);
        write(type, data);
        return true;
    }

    private void write(final byte type, final byte[] data) {
        command.setValue(ByteBuffer.allocate(1 + data.length).put(type).put(data).array());
        gatt.writeCharacteristic(command);
    }

    private BleErrorCallback finishRequest() {
        cancelTimer(REQUEST);
        final BleErrorCallback pending = request != null ? request : reader != null ? reader.listener : null;
        request = null;
        reader = null;
        return pending;
    }

    @Override
    public void onTimeOutReached(final int id) {
        if (id == RSSI) {
            if (gatt != null && rssiCallback != null) {
                gatt.readRemoteRssi();
            }
        } else if (request != null) {
            finishRequest().onBleError(BleError.TIME_OUT_ACTION);
        }
    }

    public void readVersions(final BleLinkListener listener) {
        send(VERSIONS, new byte[0], listener);
    }

    /**
     * Has the vehicle carry the action out with one virtual key (used up by the caller), then
     * reads its fresh data.
     *
     * @param flag the caller's option for the action (online, repeat if it fails, communication
     *             reset expected), passed on to the box
     */
    public void executeVehicleAction(final boolean flag, final String sessionToken, final VehicleAction action,
                                     final Key key, final VirtualKey virtualKey, final VehicleActionListener listener) {
        if (virtualKey == null) {
            listener.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        final byte[] token = BytesFormatter.fromHexString(virtualKey.getSk1() + virtualKey.getSk2());
        final byte[] session = String.valueOf(sessionToken).getBytes(StandardCharsets.UTF_8);
        final byte[] data = ByteBuffer.allocate(11 + token.length + session.length)
                .put((byte) action.ordinal()).put((byte) (flag ? 1 : 0)).putLong(key.getOtaId())
                .put((byte) token.length).put(token).put(session).array();
        if (send(ACTION, data, listener)) {
            this.action = action;
            this.sessionToken = sessionToken;
        }
    }

    /**
     * Reads the vehicle's synthesis and GPS position.
     *
     * @param phoneGpsEnabled whether the phone's own location is added when it can be had
     */
    public void requestVehicleData(final Key key, final boolean phoneGpsEnabled, final String sessionToken,
                                   final BleVehicleDataListener listener) {
        if (command == null || state != BluetoothState.CONNECTED) {
            listener.onBleError(BleError.NOT_CONNECTED);
        } else if (isOperationInProgress()) {
            listener.onBleError(BleError.OPERATION_IN_PROGRESS);
        } else {
            reader = new VehicleDataReader(key, phoneGpsEnabled, listener);
            reader.requestSynthesis();
            write(SYNTHESIS, String.valueOf(sessionToken).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Asks the box for its random; it comes back, and later ones the box sends, through
     * onTimeRevoked.
     */
    public void registerRtcTimeCallback(final RtcTimeCallback callback) {
        rtcTimeCallback = callback;
        send(TIME_RANDOM, new byte[0], callback);
    }

    /**
     * Writes the key backend's encrypted time to the box.
     */
    public void setRtcTime(final String encryptedTime, final ApiResponseListener listener) {
        send(TIME_SET, encryptedTime.getBytes(StandardCharsets.UTF_8), listener);
    }

    /**
     * Reads the signal strength once a second, RSSI_READS times, until stopRssiRead.
     */
    public void readRssi(final RssiCallback callback) {
        if (gatt == null || state != BluetoothState.CONNECTED) {
            callback.onBleError(BleError.NOT_CONNECTED);
            return;
        }
        rssiCallback = callback;
        rssiReadsLeft = RSSI_READS;
        gatt.readRemoteRssi();
    }

    public void stopRssiRead() {
        cancelTimer(RSSI);
        rssiCallback = null;
    }

    /**
     * A frame the box notified.
     */
    private void onFrame(final byte[] frame) {
        if (frame == null || frame.length == 0) {
            return;
        }
        final ByteBuffer data = ByteBuffer.wrap(frame, 1, frame.length - 1);
        final byte[] payload = Arrays.copyOfRange(frame, 1, frame.length);
        final byte type = frame[0];
        if (type == EVENT) {
            final EventValue event = new EventValue(payload);
            for (final BleListener listener : listeners) {
                listener.onEvent(event);
            }
        } else if (type == SYNTHESIS && reader != null) {
            reader.handleSynthesisData(payload);
        } else if (type == GPS && reader != null) {
            reader.handleGpsData(payload);
        } else if (type == TIME_RANDOM && (request == null || requestType == TIME_RANDOM)) {
            if (request != null) {
                finishRequest();
            }
            if (rtcTimeCallback != null) {
                rtcTimeCallback.onTimeRevoked(new RtcTime(payload[0],
                        BytesFormatter.format(Arrays.copyOfRange(payload, 1, payload.length)), payload[0] == 0));
            }
        } else if (request != null && type == requestType) {
            final BleErrorCallback listener = finishRequest();
            final BleError error = type == VERSIONS ? null : STATUS.get(data.get());
            if (error != null) {
                listener.onBleError(error);
            } else if (type == VERSIONS) {
                ((BleLinkListener) listener).onVersions(data.getFloat(), data.getFloat());
            } else if (type == TIME_SET) {
                ((ApiResponseListener) listener).onTimeSet();
            } else if (type == ACTION) {
                final VehicleActionListener actionListener = (VehicleActionListener) listener;
                actionListener.onActionPerformed(action);
                requestVehicleData(key, true, sessionToken, actionListener);
            }
        }
    }

    /**
     * Reads one synthesis for the listener; once it ends the manager is free again.
     */
    private final class VehicleDataReader extends SynthesisReader {

        final BleVehicleDataListener listener;

        VehicleDataReader(final Key key, final boolean phoneGpsEnabled, final BleVehicleDataListener listener) {
            super(key, phoneGpsEnabled, googleClient);
            this.listener = listener;
        }

        @Override
        public void onSynthesisBuilt(final VehicleSynthesis synthesis) {
            if (reader == this) {
                reader = null;
                listener.onVehicleData(synthesis);
            }
        }

        @Override
        public void onSynthesisError(final BleError error) {
            if (reader == this) {
                reader = null;
                listener.onBleError(error);
            }
        }
    }
}
