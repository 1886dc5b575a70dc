package host.exp.exponent;

import android.bluetooth.BluetoothAdapter;
import android.support.v7.app.AppCompatActivity;

/**
 * The app's one screen; React Native draws its JavaScript views in it.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Turns Bluetooth on if it is off.
     *
     * @return false when the device has no Bluetooth or it can't be turned on
     */
    public boolean enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && (adapter.isEnabled() || adapter.enable());
    }
}
