package com.ralmerel.pdqute;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The receipt printer chosen in printer setup: its StarIO port name and Bluetooth MAC address,
 * kept in SharedPreferences so every screen prints to the same printer.
 */
public class PrinterSetting {

    private static final String PREFS_NAME = "printer_setting";
    private static final String KEY_PORT_NAME = "port_name";
    private static final String KEY_MAC_ADDRESS = "mac_address";

    private final SharedPreferences mPrefs;

    public PrinterSetting(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null until a printer has been chosen.
     */
    public String getPortName() {
        return mPrefs.getString(KEY_PORT_NAME, null);
    }

    public String getMacAddress() {
        return mPrefs.getString(KEY_MAC_ADDRESS, null);
    }

    /**
     * The port settings a saved printer is opened with. The app opens its Bluetooth printers with
     * their MAC address as the settings (as the status checks do), so this is the same value.
     */
    public String getPrinterType() {
        return getMacAddress();
    }

    public void write(String portName, String macAddress) {
        mPrefs.edit()
                .putString(KEY_PORT_NAME, portName)
                .putString(KEY_MAC_ADDRESS, macAddress)
                .apply();
    }
}
