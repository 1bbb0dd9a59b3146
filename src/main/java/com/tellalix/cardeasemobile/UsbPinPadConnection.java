/*
 * Connects to a USB pin pad. The constructor picks the first interface that has both a bulk IN and
 * a bulk OUT endpoint, then starts a thread that opens the device, claims that interface, reports
 * the outcome and keeps reading into the queue inherited from BaseChannel. Writes go straight to
 * the OUT endpoint from the caller's thread, while every read only takes from the queue. The
 * object's monitor orders close against the connect thread publishing its connection, so an abort
 * that comes before the device is open still closes it.
 */
package com.tellalix.cardeasemobile;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;

/**
 * PinPad USB connector: the pin pad's bulk IN and OUT endpoints through android.hardware.usb.
 */
class UsbPinPadConnection extends BaseChannel {

    /**
     * This is the largest chunk that one bulk read can return, and each chunk goes to the queue as
     * it arrives.
     */
    private static final int READ_BUFFER_SIZE = 1024;
    /**
     * Each OUT transfer gets this long, and a transfer that returns a negative count ends the
     * write with ChannelException.
     */
    private static final int WRITE_TIMEOUT_MS = 5000;

    private final UsbManager manager;
    private final UsbDevice device;
    private UsbInterface bulkInterface;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;
    /**
     * The connect thread sets this and writers on other threads read it, hence volatile. It stays
     * null when opening or claiming fails.
     */
    private volatile UsbDeviceConnection connection;
    private volatile boolean closed;

    /**
     * The device is opened on a thread of its own; the outcome arrives through
     * listener.onConnectResult, as on Bluetooth.
     */
    UsbPinPadConnection(UsbDevice device, Context context, ConnectionCallback resultHandler)
            throws UsbConnectionException {
        super(resultHandler);
        this.device = device;
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The first interface with a bulk endpoint in each direction carries the pin pad's data.
        for (int i = 0; i < device.getInterfaceCount() && endpointIn == null; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            // When an interface has several bulk endpoints in one direction, the last one seen is
            // kept.
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            if (in != null && out != null) {
                bulkInterface = usbInterface;
                endpointIn = in;
                endpointOut = out;
            }
        }
        // For example, a device with a bulk IN endpoint but no bulk OUT leaves endpointIn null and
        // fails here, before any thread starts.
        if (manager == null || endpointIn == null) {
            throw new UsbConnectionException(CardEaseMobileErrorCode.PortCommsConnectionErrorCode.NoDeviceSelected);
        }
        new Thread(new ConnectThread()).start();
    }

    @Override
    boolean isOpen() {
        // This is false until the connect thread sets connection, and stays false once close runs,
        // even though the field still holds the closed connection.
        return !closed && connection != null;
    }

    @Override
    int readByteTimeout(int timeoutMs) throws ChannelException {
        return queue.pollByteTimeout(timeoutMs);
    }

    @Override
    int readByte() throws ChannelException {
        return queue.pollByte();
    }

    @Override
    ArrayList<Integer> readAvailable() throws ChannelException {
        return queue.drain();
    }

    @Override
    void writeByte(int b) throws ChannelException {
        writeBytesRange(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    void writeBytes(byte[] buffer) throws ChannelException {
        writeBytesRange(buffer, 0, buffer.length);
    }

    @Override
    void writeBytesCount(byte[] buffer, int nbytes) throws ChannelException {
        writeBytesRange(buffer, 0, nbytes);
    }

    @Override
    void writeBytesRange(byte[] buffer, int offset, int nbytes) throws ChannelException {
        int written = 0;
        while (written < nbytes) {
            // The field is read once per pass, so the check and the transfer use the same
            // connection.
            UsbDeviceConnection current = connection;
            if (!isOpen() || current == null) {
                throw new ChannelException();
            }
            // A transfer may move fewer bytes than asked, so the loop sends the rest from offset +
            // written; 100 bytes sent as 64 then 36 ends with written equal to 100.
            int count = current.bulkTransfer(endpointOut, buffer, offset + written, nbytes - written, WRITE_TIMEOUT_MS);
            if (count < 0) {
                throw new ChannelException();
            }
            written += count;
        }
    }

    @Override
    void abort() {
        // Closing marks the channel closed first, so the reader ends without calling onClosed.
        close();
        // Threads blocked in the queue's timed or untimed polls are woken rather than left waiting
        // for bytes.
        queue.wakeWaiters();
    }

    /**
     * This is synchronized with the connect thread's hand-over, so a connection published after
     * closed is set gets closed there instead.
     */
    private synchronized void close() {
        closed = true;
        UsbDeviceConnection current = connection;
        if (current != null) {
            current.releaseInterface(bulkInterface);
            current.close();
        }
    }

    /**
     * Opens the device, claims the interface and then reads until the link fails or is closed.
     */
    private class ConnectThread implements Runnable {

        @Override
        public void run() {
            // Without USB permission the device is never opened, and the result is reported as
            // false.
            UsbDeviceConnection opened = manager.hasPermission(device) ? manager.openDevice(device) : null;
            if (opened != null && !opened.claimInterface(bulkInterface, true)) {
                opened.close();
                opened = null;
            }
            // If close ran before this point it found no connection, so the connection just opened
            // is closed here.
            synchronized (UsbPinPadConnection.this) {
                connection = opened;
                if (closed && opened != null) {
                    close();
                }
            }
            if (listener != null) {
                // This uses isOpen rather than opened != null, so an abort during opening reports
                // false.
                listener.onConnectResult(isOpen());
            }
            if (opened == null) {
                return;
            }

            byte[] buffer = new byte[READ_BUFFER_SIZE];
            while (!closed) {
                // A timeout of 0 waits until data arrives or the transfer fails, and a count of
                // zero just loops again.
                int count = opened.bulkTransfer(endpointIn, buffer, buffer.length, 0);
                if (count > 0) {
                    queue.offerBytes(buffer, count);
                } else if (count < 0 && !closed) {
                    // A failed read means the device has gone; it is reported once.
                    close();
                    queue.wakeWaiters();
                    if (listener != null) {
                        listener.onClosed();
                    }
                }
            }
        }
    }
}
