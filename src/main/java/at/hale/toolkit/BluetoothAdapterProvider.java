package at.hale.toolkit;

/**
 * The Bluetooth adapter a device is reached through.
 */
public interface BluetoothAdapterProvider {
    /**
     * @param mac the device's MAC address
     * @return the device with this address
     */
    BluetoothDeviceProvider getRemoteDevice(String mac);

    /**
     * Stops a running device discovery, which would slow the connection down.
     */
    void cancelDiscovery();
}
