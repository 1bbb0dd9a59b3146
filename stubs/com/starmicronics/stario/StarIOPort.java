// Stand-in for the StarIO printer SDK (not served by a registry; a device: a plain stand-in that keeps what is written to each port).
package com.starmicronics.stario;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StarIOPort {
    private static final String BLUETOOTH = "BT:";
    private static final String[] STAR_NAMES = {"Star", "TSP", "SM-", "mPOP"};
    private static final Map<String, List<byte[]>> WRITTEN = new ConcurrentHashMap<>();

    private final String portName;
    private boolean open = true;

    private StarIOPort(String portName) {
        this.portName = portName;
    }

    /** What was written to the port of this name, one array a write, for a run to read. */
    public static List<byte[]> written(String portName) {
        return WRITTEN.computeIfAbsent(portName, k -> Collections.synchronizedList(new ArrayList<byte[]>()));
    }

    /**
     * Only "BT:" targets are searched, among bonded devices with a listed name prefix; other
     * targets give an empty list, where the library also searches TCP and USB.
     */
    public static List<PortInfo> searchPrinter(String target, Context context) throws StarIOPortException {
        ArrayList<PortInfo> result = new ArrayList<>();
        if (target == null || !target.startsWith(BLUETOOTH)) {
            return result;
        }
        for (BluetoothDevice device : bondedDevices()) {
            String name = device.getName();
            if (name != null && isStarName(name)) {
                result.add(new PortInfo(BLUETOOTH + name, device.getAddress()));
            }
        }
        return result;
    }

    public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis, Context context)
            throws StarIOPortException {
        if (portName == null || !portName.startsWith(BLUETOOTH)) {
            throw new StarIOPortException("Cannot open port: " + portName);
        }
        String id = portName.substring(BLUETOOTH.length());
        for (BluetoothDevice device : bondedDevices()) {
            if (id.equalsIgnoreCase(device.getAddress()) || id.equals(device.getName())
                    || (portSettings != null && portSettings.equalsIgnoreCase(device.getAddress()))) {
                return new StarIOPort(portName);
            }
        }
        throw new StarIOPortException("Cannot open port: " + portName);
    }

    public static void releasePort(StarIOPort port) throws StarIOPortException {
        if (port != null) {
            port.open = false;
        }
    }

    /**
     * Returns a fresh status object without asking any device, unlike the library, which reads the
     * printer's status.
     */
    public StarPrinterStatus retreiveStatus() throws StarIOPortException {
        checkOpen();
        return new StarPrinterStatus();
    }

    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        return retreiveStatus();
    }

    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        return retreiveStatus();
    }

    /**
     * Records a copy of the bytes under the port name instead of sending them to a printer.
     */
    public void writePort(byte[] data, int offset, int size) throws StarIOPortException {
        checkOpen();
        written(portName).add(Arrays.copyOfRange(data, offset, offset + size));
    }

    private void checkOpen() throws StarIOPortException {
        if (!open) {
            throw new StarIOPortException("Port is closed: " + portName);
        }
    }

    private static boolean isStarName(String name) {
        for (String prefix : STAR_NAMES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static List<BluetoothDevice> bondedDevices() throws StarIOPortException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new StarIOPortException("Bluetooth is not available");
        }
        return new ArrayList<>(adapter.getBondedDevices());
    }
}
