package at.hale.toolkit;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * A Bluetooth device the toolkit connects to.
 */
public interface BluetoothDeviceProvider {
    String getAddress();

    /**
     * @param insecure whether to use an unauthenticated connection
     * @return a new, unconnected RFCOMM socket to the service
     */
    BluetoothSocket createRfcommSocket(UUID service, boolean insecure) throws IOException;
}
