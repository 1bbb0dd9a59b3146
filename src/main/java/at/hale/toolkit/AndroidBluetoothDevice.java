/*
 * Wraps an android.bluetooth.BluetoothDevice behind BluetoothDeviceProvider, giving HaleDevice the
 * device's address and new RFCOMM sockets to a service UUID.
 */
package at.hale.toolkit;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * An Android Bluetooth device.
 */
public class AndroidBluetoothDevice implements BluetoothDeviceProvider {
    private final BluetoothDevice mDevice;

    public AndroidBluetoothDevice(BluetoothDevice device) {
        mDevice = device;
    }

    @Override
    public String getAddress() {
        return mDevice.getAddress();
    }

    @Override
    public BluetoothSocket createRfcommSocket(UUID service, boolean insecure) throws IOException {
        // insecure picks the unauthenticated socket; ConnectionTask asks for it once its try index
        // reaches try_insecure_connection_after_x_retries.
        return insecure ? mDevice.createInsecureRfcommSocketToServiceRecord(service)
                : mDevice.createRfcommSocketToServiceRecord(service);
    }
}
