/*
 * Stand-in of a vehicle's Bluetooth LE box, a device that is not rebuilt here. Under Robolectric's
 * Bluetooth shadows it advertises under its name with the layout ScanImpl reads, accepts the
 * phone's GATT connection and answers the frames of BleManager's GATT layout: it checks each
 * action's token against the virtual keys the key backend stand-in issued for that key and this
 * vehicle, takes each token once, carries out lock/unlock and engine on/off on its own state, and
 * answers version, vehicle data (csm.Synthesis, csm.GpsPosition), event (csm.EventValue), RSSI and
 * RTC requests. Its clock is set from the key backend's encrypted time (encryptTime). The tests'
 * VehicleLink joins it to the shadows.
 */
package vehicle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.callebex.sdk.core.util.BytesFormatter;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.scan.BleManager;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import keybackend.KeyBackendStub;

public final class VehicleStub {

    public final String name;
    public final String address;
    private final String vin;
    private final KeyBackendStub backend;

    public boolean doorsLocked = true;
    public boolean engineRunning;
    public float mileage = 12345.5f;
    public int rssi = -60;
    public boolean clockSet = true;
    /**
     * False: the box hears the phone and answers nothing.
     */
    public boolean answering = true;

    private final Set<String> usedTokens = new HashSet<>();
    private final Handler air = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service = new BluetoothGattService(BleManager.SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic answer = new BluetoothGattCharacteristic(BleManager.ANSWER_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private byte[] random = new byte[8];
    private int actionId;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;

    public VehicleStub(KeyBackendStub backend, String name, String address, String vin) {
        this.backend = backend;
        this.name = name;
        this.address = address;
        this.vin = vin;
        answer.addDescriptor(new BluetoothGattDescriptor(BleManager.NOTIFY_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(BleManager.COMMAND_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(answer);
    }

    /**
     * Flags, then manufacturer data whose bytes 25 to 28 are a temperature in decimal digits
     * (0002.5000) and 29 the byte ScanImpl passes on, then the name.
     */
    public ScanResult advertisement(BluetoothDevice device) {
        byte[] name = this.name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(32 + name.length)
                .put(new byte[]{2, 0x01, 0x06, 26, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF})
                .put(new byte[18]).put(new byte[]{0x00, 0x02, 0x50, 0x00, 0x01})
                .put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return new ScanResult(device, ScanRecord.parseFromBytes(record.array()), rssi, 0);
    }

    public BluetoothGattService getService() {
        return service;
    }

    /**
     * Accepts the phone's connection; returns the callback its Bluetooth stack is to call, which
     * passes on to the phone's callback what the box hears and answers.
     */
    public BluetoothGattCallback accept(BluetoothGatt gatt, BluetoothGattCallback phone) {
        this.gatt = gatt;
        this.phone = phone;
        air.post(gatt::connect);
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt link, int status, int newState) {
                phone.onConnectionStateChange(link, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt link, int status) {
                phone.onServicesDiscovered(link, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt link, BluetoothGattDescriptor descriptor, int status) {
                phone.onDescriptorWrite(link, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic command, int status) {
                phone.onCharacteristicWrite(link, command, status);
                if (answering) {
                    hear(ByteBuffer.wrap(command.getValue()));
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt link, int ignored, int status) {
                phone.onReadRemoteRssi(link, rssi, status);
            }
        };
    }

    private void hear(ByteBuffer frame) {
        byte type = frame.get();
        if (type == BleManager.VERSIONS) {
            send(ByteBuffer.allocate(9).put(type).putFloat(12.5f).putFloat(2.0f).array());
        } else if (type == BleManager.ACTION) {
            VehicleAction action = VehicleAction.values()[frame.get()];
            frame.get();
            long keyId = frame.getLong();
            byte[] token = new byte[frame.get()];
            frame.get(token);
            BleError error = act(action, keyId, BytesFormatter.format(token));
            send(new byte[]{type, (byte) BleManager.STATUS.indexOf(error)});
            OtaOperation operation = error != null ? null : operation(action);
            if (operation != null) {
                actionId++;
                send(new byte[]{BleManager.EVENT, (byte) (operation.ordinal() << 4 | OtaState.OK.ordinal()),
                        (byte) (actionId >> 8), (byte) actionId});
            }
        } else if (type == BleManager.SYNTHESIS) {
            long now = System.currentTimeMillis() / 1000;
            int flags = (engineRunning ? 1 : 0) | (doorsLocked ? 2 : 0);
            send(ByteBuffer.allocate(17).put(type).putInt((int) now).putFloat(mileage).put((byte) 60)
                    .put((byte) flags).putFloat(12.6f).put((byte) 0).put((byte) 1).array());
            send(ByteBuffer.allocate(17).put(BleManager.GPS).putFloat(48.8566f).putFloat(2.3522f).putFloat(5f)
                    .putInt((int) now).array());
            send(ByteBuffer.allocate(18).put(type).put((byte) 1).put(new byte[]{80, 70, 75}).putFloat(6.5f)
                    .putFloat(20f).putFloat(6.1f).put((byte) 0).array());
        } else if (type == BleManager.TIME_RANDOM) {
            new SecureRandom().nextBytes(random);
            send(ByteBuffer.allocate(10).put(type)
                    .put((byte) BleManager.STATUS.indexOf(clockSet ? null : BleError.NO_TIME_SET)).put(random).array());
        } else if (type == BleManager.TIME_SET) {
            byte[] text = new byte[frame.remaining()];
            frame.get(text);
            clockSet = decryptTime(vin, BytesFormatter.format(random), new String(text, StandardCharsets.UTF_8)) > 0;
            send(new byte[]{type, (byte) BleManager.STATUS.indexOf(clockSet ? null : BleError.UNKNOWN)});
        }
    }

    /**
     * Null when done.
     */
    private BleError act(VehicleAction action, long keyId, String token) {
        if (!clockSet) {
            return BleError.NO_TIME_SET;
        }
        boolean issued = false;
        for (KeyBackendStub.VirtualKey virtualKey : backend.virtualKeys(keyId)) {
            issued |= name.equals(virtualKey.bluetoothName)
                    && token.equalsIgnoreCase(virtualKey.tokenPart1 + virtualKey.tokenPart2);
        }
        if (!issued || !usedTokens.add(token.toUpperCase())) {
            return BleError.KEY_INVALID;
        }
        if (action == VehicleAction.LOCK_DOORS || action == VehicleAction.UNLOCK_DOORS
                || action == VehicleAction.UNLOCK_DOORS_NO_AUTH_START) {
            doorsLocked = action == VehicleAction.LOCK_DOORS;
        } else if (action == VehicleAction.ENABLE_ENGINE || action == VehicleAction.DISABLE_ENGINE) {
            engineRunning = action == VehicleAction.ENABLE_ENGINE;
        }
        return null;
    }

    private static OtaOperation operation(VehicleAction action) {
        switch (action) {
            case LOCK_DOORS:
                return OtaOperation.LOCK_DOORS;
            case UNLOCK_DOORS:
            case UNLOCK_DOORS_NO_AUTH_START:
                return OtaOperation.UNLOCK_DOORS;
            case ENABLE_ENGINE:
                return OtaOperation.ENGINE_START;
            case DISABLE_ENGINE:
                return OtaOperation.ENGINE_STOP;
            default:
                return null;
        }
    }

    /**
     * Notifies a frame to the phone, after what is already on the air.
     */
    private void send(byte[] frame) {
        air.post(() -> {
            answer.setValue(frame);
            phone.onCharacteristicChanged(gatt, answer, frame);
        });
    }

    /**
     * The RTC time as the key backend encrypts it for a vehicle: the box's random (8 bytes) and the
     * epoch seconds (a long), one AES block under the first 16 bytes of SHA-256 of the VIN, in
     * hexadecimal.
     */
    public static String encryptTime(String vin, String random, long epochSeconds) {
        return BytesFormatter.format(aes(Cipher.ENCRYPT_MODE, vin, ByteBuffer.allocate(16)
                .put(Arrays.copyOf(BytesFormatter.fromHexString(random), 8)).putLong(epochSeconds).array()));
    }

    /**
     * The epoch seconds of an encrypted time, or -1 when it was not encrypted for this random.
     */
    public static long decryptTime(String vin, String random, String encrypted) {
        ByteBuffer block = ByteBuffer.wrap(aes(Cipher.DECRYPT_MODE, vin, BytesFormatter.fromHexString(encrypted)));
        byte[] blockRandom = new byte[8];
        block.get(blockRandom);
        return Arrays.equals(blockRandom, Arrays.copyOf(BytesFormatter.fromHexString(random), 8)) ? block.getLong() : -1;
    }

    private static byte[] aes(int mode, String vin, byte[] block) {
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(vin.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
