/*
 * Wraps an android.bluetooth.BluetoothAdapter behind BluetoothAdapterProvider, so HaleDevice
 * reaches the platform adapter only through that interface and gets each remote device as an
 * AndroidBluetoothDevice.
 */
package at.hale.toolkit;

import android.bluetooth.BluetoothAdapter;

/**
 * Android's Bluetooth adapter.
 */
public class AndroidBluetoothAdapter implements BluetoothAdapterProvider {
    private final BluetoothAdapter mAdapter;

    /**
     * Uses the default adapter.
     */
    public AndroidBluetoothAdapter() {
        this(BluetoothAdapter.getDefaultAdapter());
    }

    public AndroidBluetoothAdapter(BluetoothAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public BluetoothDeviceProvider getRemoteDevice(String mac) {
        // A new wrapper is made on every call, so two lookups of one address give two distinct
        // objects.
        return new AndroidBluetoothDevice(mAdapter.getRemoteDevice(mac));
    }

    @Override
    public void cancelDiscovery() {
        mAdapter.cancelDiscovery();
    }
}
