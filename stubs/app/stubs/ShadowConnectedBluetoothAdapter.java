package app.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Robolectric has no shadow of BluetoothAdapter.getConnectionState(), which ConnectActivity and
 * VerifyKeys call by reflection: this one reports the adapter connected while a bonded device
 * (the earphone stand-in) is connected.
 */
@Implements(BluetoothAdapter.class)
public class ShadowConnectedBluetoothAdapter extends ShadowBluetoothAdapter {

    @Implementation
    protected int getConnectionState() {
        for (BluetoothDevice device : getBondedDevices()) {
            if (device.isConnected()) {
                return BluetoothAdapter.STATE_CONNECTED;
            }
        }
        return BluetoothAdapter.STATE_DISCONNECTED;
    }
}
