package vehicle;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Puts a stand-in vehicle within the phone's reach under Robolectric's Bluetooth shadows: Bluetooth
 * on, its advertisement heard by scans, and its box at the other end of GATT connections to it.
 */
public final class VehicleLink {

    private VehicleLink() {
    }

    public static void install(final VehicleStub vehicle) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        final BluetoothDevice device = adapter.getRemoteDevice(vehicle.address);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(vehicle.advertisement(device));
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            final ShadowBluetoothGatt link = shadowOf(gatt);
            link.addDiscoverableService(vehicle.getService());
            link.setGattCallback(vehicle.accept(gatt, link.getGattCallback()));
        });
    }
}
