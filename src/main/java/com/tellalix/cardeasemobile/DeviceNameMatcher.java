/*
 * Classifies a pin pad by its Bluetooth name prefix or its USB vendor id; a null or empty name
 * never matches. isKnownDevice is true when any of the three name families matches, in the order
 * Miura, PayCell, Dbp.
 */
package com.tellalix.cardeasemobile;

import android.hardware.usb.UsbDevice;

class DeviceNameMatcher {

    static boolean isKnownDevice(String deviceName) {
        return (isMiuraDevice(deviceName) || isPayCellDevice(deviceName) || isDbpDevice(deviceName));
    }

    static boolean isMiuraDevice(String deviceName) {
        return (deviceName != null && deviceName.length() > 0
                && (deviceName.startsWith("Miura") || deviceName.startsWith("WorldPay-A")));
    }

    /**
     * Only the vendor id is compared and the device must not be null.
     */
    static boolean isUsbPosDevice(UsbDevice device) {
        return (device.getVendorId() == 0x0525);
    }

    static boolean isPayCellDevice(String deviceName) {
        return (deviceName != null && deviceName.length() > 0
                && (deviceName.startsWith("PayCell_MPT") || deviceName.startsWith("Thyron-MPT") || deviceName.startsWith("PosMate-")));
    }

    static boolean isDbpDevice(String deviceName) {
        return (deviceName != null && deviceName.length() > 0 && deviceName.startsWith("DBP0"));
    }
}
