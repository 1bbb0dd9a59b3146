/*
 * Opens a Bluetooth RFCOMM link to a bonded device picked by exact name and moves bytes over it: a
 * reader thread feeds each received byte into the inherited queue, and writes go straight to the
 * socket's output stream. The constructor only creates the socket; ConnectThread connects on its
 * own thread with retries, falls back once to a reflection-built insecure socket, wraps the result
 * in SocketStreams and reports through listener.onConnectResult. The volatile closed flag is
 * shared by all three classes, and close paths set it before closing a socket so the reader's
 * resulting failure does not trigger onClosed.
 */
package com.tellalix.cardeasemobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * PinPad Bluetooth connector.
 */
class BluetoothPinPadConnection extends BaseChannel {

    /**
     * Connect attempts per socket; the wait before retry n is n times RETRY_DELAY_MS, so five
     * attempts wait 500, 1000, 1500 and 2000 ms, with no wait after the last failure.
     */
    private static int MAX_CONNECT_ATTEMPTS = 5;
    private static int RETRY_DELAY_MS = 500;

    private final BluetoothAdapter adapter;
    /**
     * Written by the connect and close paths and read by the reader thread, hence volatile; only
     * connectWithFallback sets it back to false.
     */
    private volatile boolean closed;
    /**
     * Set once a fallback socket has been tried, including when the first socket could not be
     * created, so the fallback runs at most once per instance.
     */
    private boolean fallbackSocketUsed = false;
    /**
     * Assigned on the connect thread once streams exist and read by the callers' write threads;
     * stays null until then.
     */
    private volatile SocketStreams connection;
    private ConnectThread connectThread;


    /**
     * Instance constructor.
     */
    BluetoothPinPadConnection(String deviceName, ConnectionCallback resultHandler)
            throws BluetoothConnectionException {
        super(resultHandler);

        try {
            // Blocks the calling thread for a second before touching the adapter; an interrupt
            // just ends the wait early.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Ignore
        }

        adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            throw new BluetoothConnectionException(
                    CardEaseMobileErrorCode.BluetoothConnectionErrorCode.BluetoothNotSupported);
        } else if (!adapter.isEnabled()) {
            throw new BluetoothConnectionException(
                    CardEaseMobileErrorCode.BluetoothConnectionErrorCode.BluetoothNotEnabled);
        } else {
            boolean deviceFound = false;

            // Try to find the device
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

            if (pairedDevices.size() > 0) {
                for (BluetoothDevice pair : pairedDevices) {
                    // Names are matched exactly and case-sensitively; unnamed devices are skipped
                    // and the first match wins.
                    if (pair.getName() != null && pair.getName().equals(deviceName)) {
                        deviceFound = true;

                        // Connect to the located device
                        if (DeviceNameMatcher.isMiuraDevice(deviceName)) {
                            // ConnectThread creates the socket before returning, so a socket
                            // creation failure is thrown from this constructor, while the connect
                            // itself finishes later on another thread.
                            connectThread = new ConnectThread(pair);
                        } else {
                            connectThread = new ConnectThread(pair);
                        }

                        break;
                    }
                }
            }

            // Also reached when no devices are bonded at all.
            if (!deviceFound) {
                throw new BluetoothConnectionException(
                        CardEaseMobileErrorCode.BluetoothConnectionErrorCode.DeviceNotPaired);
            }
        }
    }

    @Override
    boolean isOpen() {
        return !closed && connection != null;
    }

    @Override
    int readByte() throws ChannelException {
        // Reads are served from the queue filled by the SocketStreams reader thread rather than
        // from the socket, so unlike writes they do not check isOpen.
        return queue.pollByte();
    }

    @Override
    ArrayList<Integer> readAvailable() throws ChannelException {
        return queue.drain();
    }

    @Override
    int readByteTimeout(int timeout) throws ChannelException {
        return queue.pollByteTimeout(timeout);
    }

    @Override
    void writeByte(int data) throws PrinterConnectionException {
        // Writes fail fast before the connect thread has assigned connection or after any close
        // path has set closed.
        if (!isOpen()) {
            throw new PrinterConnectionException();
        }
        connection.writeByte(data);
    }

    @Override
    void writeBytes(byte[] data) throws PrinterConnectionException {
        if (!isOpen()) {
            throw new PrinterConnectionException();
        }
        connection.write(data);
    }

    @Override
    void writeBytesCount(byte[] data, int count) throws PrinterConnectionException {
        if (!isOpen()) {
            throw new PrinterConnectionException();
        }
        // Writes the first count bytes of data, starting at index 0.
        connection.writeFrom(data, count);
    }

    @Override
    void writeBytesRange(byte[] data, int offset, int count)
            throws PrinterConnectionException {
        if (!isOpen()) {
            throw new PrinterConnectionException();
        }
        connection.writeRange(data, offset, count);
    }

    @Override
    void abort() {
        // Closing the sockets sets closed, so the reader loop ends without calling onClosed; bytes
        // still in queue are no longer handed out, and waiting readers wake.
        connectThread.closeQuietly();
        // connection is still null when abort runs before the connect thread has finished.
        if (connection != null) {
            connection.closeSocket();
        }
        queue.cancel();
    }

    OutputStream getOutputStream() {
        return connection != null ? connection.output : null;
    }

    /**
     * Open Bluetooth socket streams.
     */
    private class SocketStreams implements Runnable {

        /**
         * Writes are split into chunks of this size, each flushed separately.
         */
        private static final int BUFFER_SIZE = 32 * 1024; // 32K

        private final BluetoothSocket socket;
        private final InputStream input;
        private final OutputStream output;

        /**
         * Instance constructor.
         *
         * @param socket Bluetooth socket to use
         * @throws IOException stream access failed
         */
        SocketStreams(BluetoothSocket socket) throws IOException {
            this.socket = socket;
            input = socket.getInputStream();
            output = socket.getOutputStream();
            // The reader thread starts here, before the outer connection field is assigned, so
            // bytes may reach the queue before isOpen turns true.
            new Thread(this).start();
        }

        @Override
        public void run() {
            // read blocks; the loop ends only after closed is set, either by a close path whose
            // socket close makes read throw, or by handleStreamEnd.
            while (!closed) {
                try {
                    int value = input.read();
                    if (value == -1) {
                        handleStreamEnd();
                    } else {
                        queue.offer(value);
                    }
                } catch (IOException e) {
                    handleStreamEnd();
                }
            }
        }

        private void handleStreamEnd() {
            // A deliberate close has already set closed, so only an unexpected end of stream or
            // read failure closes the socket, cancels the queue and calls onClosed.
            if (!closed) {
                closeSocket();
                queue.cancel();
                if (listener != null) {
                    listener.onClosed();
                }
            }
        }

        void write(byte[] data) throws PrinterConnectionException {
            writeRange(data, 0, data.length);
        }

        void writeByte(int data) throws PrinterConnectionException {
            try {
                output.write(data);
                output.flush();
            } catch (IOException e) {
                throw new PrinterConnectionException();
            }
        }

        void writeFrom(byte[] data, int offset) throws PrinterConnectionException {
            writeRange(data, 0, offset);
        }

        void writeRange(byte[] data, int offset, int count) throws PrinterConnectionException {
            // Example: count 70000 writes 32768, 32768 and then 4464 bytes, each starting at
            // offset plus i.
            for (int i = 0; i < count; i = i + BUFFER_SIZE) {
                int len;

                if (i + BUFFER_SIZE > count) {
                    len = count - i;
                } else {
                    len = BUFFER_SIZE;
                }
                try {
                    output.write(data, i + offset, len);
                    output.flush();
                } catch (IOException e) {
                    throw new PrinterConnectionException();
                }
            }
        }

        void closeSocket() {
            // closed is set before the socket closes so the reader thread's resulting exception
            // sees it and skips onClosed.
            closed = true;
            try {
                socket.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Connector thread to open sockets etc.
     */
    class ConnectThread implements Runnable {

        private BluetoothDevice device;
        private BluetoothSocket socket;

        ConnectThread(BluetoothDevice device) throws BluetoothConnectionException {
            this.device = device;
            // Socket creation happens on the caller's thread so its failure reaches the outer
            // constructor; only connecting runs on the new thread.
            createSocket();
            new Thread(this).start();
        }

        private void createSocket() throws BluetoothConnectionException {
            try {
                socket =
                    device.createRfcommSocketToServiceRecord(
                        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            } catch (IOException e) {
                // If creating the service socket throws, the fallback socket is tried once; a
                // failure there surfaces as ConnectionFailed.
                if (fallbackSocketUsed) {
                    throw new BluetoothConnectionException(
                            CardEaseMobileErrorCode.BluetoothConnectionErrorCode.ConnectionFailed);
                } else {
                    // Try the fallback method
                    createFallbackSocket();
                }
            }
        }

        private void createFallbackSocket() throws BluetoothConnectionException {
            try {
                // Set before the reflective call so that even a failed fallback counts as used.
                fallbackSocketUsed = true;

                // Looks up createInsecureRfcommSocket(int) on the device class by reflection and
                // invokes it for channel 1; any exception, including a missing method, becomes
                // ConnectionFailed.
                Method createInsecureRfcommSocketToServiceRecordMethod =
                    device.getClass().getMethod("createInsecureRfcommSocket", new Class[]
                                {Integer.TYPE});
                socket =
                    (BluetoothSocket)
                            createInsecureRfcommSocketToServiceRecordMethod
                                .invoke(device, 1);
            } catch (Exception e) {
                throw new BluetoothConnectionException(
                        CardEaseMobileErrorCode.BluetoothConnectionErrorCode.ConnectionFailed);
            }
        }

        private void connectWithFallback() throws BluetoothConnectionException {
            createFallbackSocket();
            // closeQuietly has just set closed after the failed attempts, so it is cleared before
            // the second pass.
            closed = false;
            // Run on current thread as currently running
            // on a worker thread
            new Thread(this).run();
        }

        public void run() {
            adapter.cancelDiscovery();

            boolean connected = false;
            int attempts = 0;

            // Make up to 5 connection attempts with increasing delay between
            while (!connected && attempts < MAX_CONNECT_ATTEMPTS) {
                try {
                    socket.connect();
                    connected = true;
                } catch (IOException ie) {
                    attempts++;

                    if (attempts < MAX_CONNECT_ATTEMPTS) {
                        try {
                            // An interrupt ends the wait early and the next attempt starts at
                            // once.
                            int delayMS = attempts * RETRY_DELAY_MS;
                            Log.d("BluetoothPortComms",
                                    "Bluetooth socket connection failed. Waiting "
                                            + delayMS + "ms before re-attempting connection.");

                            Thread.sleep(delayMS);
                        } catch (InterruptedException e1) {
                            // Ignore
                        }
                    }
                }
            }

            // After five failures the socket is closed; if the fallback has not run yet it takes
            // over, and this pass reports only when the fallback socket cannot be created, with
            // isOpen false.
            if (!connected) {
                closeQuietly();
                if (!fallbackSocketUsed) {
                    try {
                        connectWithFallback();
                    } catch (BluetoothConnectionException e) {
                        if (listener != null) {
                            listener.onConnectResult(isOpen());
                        }
                    }
                    return;
                }
            } else {
                // attempts counts only failures, so the successful attempt is attempts plus one.
                Log.d("BluetoothPortComms", "Bluetooth socket connected on attempt "
                        + (attempts + 1));
            }

            // Reached after success, or after a fallback pass also failed; in that case closed is
            // already true, so isOpen reports false even if streams were obtained.
            try {
                connection = new SocketStreams(socket);
            } catch (IOException e) {
                closeQuietly();
            }

            // The result is reported on the connect thread, not on the thread that created this
            // connection.
            if (listener != null) {
                listener.onConnectResult(isOpen());
            }
        }

        private void closeQuietly() {
            closed = true;
            try {
                socket.close();
            } catch (IOException e) {
                // Ignore
            }
        }

    }
}
