package at.hale.toolkit;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;

import at.hale.toolkit.exceptions.CommandCurrentlyUnavailableException;
import at.hale.toolkit.exceptions.NotYetConnectedException;
import at.hale.toolkit.exceptions.PrinterOutOfPaperException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeoutException;

/**
 * A HAL-E device reached over Bluetooth (RFCOMM, serial port profile).
 * <p/>
 * connect() starts a watch thread, which runs a ConnectionTask: the task connects the socket, then
 * works the command queue on the socket's streams. Command results, unsolicited data and errors
 * reach the subclass and the listeners on the main thread.
 */
public abstract class HaleDevice {
    /**
     * Status polling interval in nanoseconds, as it is compared with System.nanoTime().
     */
    protected static final long STATUS_POLLING_INTERVAL = Settings.getLong(Settings.POLLING_INTERVAL) * 1_000_000L;
    /**
     * Milliseconds without new data after which a read ends.
     */
    protected static final long READ_DATA_TIMEOUT = Settings.getLong(Settings.READ_DATA_TIMEOUT);
    private static final UUID SERIAL_PORT_SERVICE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    protected final Context mContext;
    private final BluetoothAdapterProvider mAdapterProvider;
    private final BluetoothDeviceProvider mDeviceProvider;
    protected Status mLastStatus = Status.UNKNOWN;
    protected Trip mLastTrip;
    /**
     * Commands waiting for the connection task.
     */
    protected final LinkedBlockingDeque<CommandSequence> mCommands = new LinkedBlockingDeque<>();
    protected final ConcurrentHashMap<Integer, OnConnectListener> mOnConnectListeners = new ConcurrentHashMap<>();
    protected final ConcurrentHashMap<Integer, OnCloseListener> mOnCloseListeners = new ConcurrentHashMap<>();
    protected final ConcurrentHashMap<Integer, OnErrorListener> mOnErrorListeners = new ConcurrentHashMap<>();
    protected final ConcurrentHashMap<Integer, OnStatusListener> mOnStatusListeners = new ConcurrentHashMap<>();
    protected final ConcurrentHashMap<Integer, OnStatusChangeListener> mOnStatusChangeListeners = new ConcurrentHashMap<>();
    protected final ConcurrentHashMap<Integer, OnTripListener> mOnTripListeners = new ConcurrentHashMap<>();
    private volatile WatchThread mWatchThread;
    private volatile boolean mConnected;

    protected HaleDevice(Context context, BluetoothAdapterProvider adapterProvider, BluetoothDeviceProvider deviceProvider) {
        mContext = context;
        mAdapterProvider = adapterProvider;
        mDeviceProvider = deviceProvider;
    }

    protected HaleDevice(Context context, BluetoothAdapterProvider adapterProvider, String mac) {
        this(context, adapterProvider, adapterProvider.getRemoteDevice(mac));
    }

    /**
     * Starts connecting to the device; OnConnectListeners hear when it is connected.
     *
     * @param reconnect whether to connect again whenever the connection is lost (until close())
     */
    public void connect(boolean reconnect) {
        close();
        mWatchThread = getNewWatchThread();
        mWatchThread.mReconnect = reconnect;
        mWatchThread.start();
    }

    /**
     * Ends the connection and stops reconnecting.
     */
    public void close() {
        WatchThread watchThread = mWatchThread;
        mWatchThread = null;
        if (watchThread != null)
            watchThread.cancel();
    }

    public boolean isConnected() {
        return mConnected;
    }

    public String getMac() {
        return mDeviceProvider.getAddress();
    }

    public void addOnConnectListener(OnConnectListener listener) {
        mOnConnectListeners.put(listener.hashCode(), listener);
    }

    public void removeOnConnectListener(OnConnectListener listener) {
        mOnConnectListeners.remove(listener.hashCode());
    }

    public void addOnCloseListener(OnCloseListener listener) {
        mOnCloseListeners.put(listener.hashCode(), listener);
    }

    public void removeOnCloseListener(OnCloseListener listener) {
        mOnCloseListeners.remove(listener.hashCode());
    }

    public void addOnErrorListener(OnErrorListener listener) {
        mOnErrorListeners.put(listener.hashCode(), listener);
    }

    public void removeOnErrorListener(OnErrorListener listener) {
        mOnErrorListeners.remove(listener.hashCode());
    }

    public void addOnStatusListener(OnStatusListener listener) {
        mOnStatusListeners.put(listener.hashCode(), listener);
    }

    public void removeOnStatusListener(OnStatusListener listener) {
        mOnStatusListeners.remove(listener.hashCode());
    }

    public void addOnStatusChangeListener(OnStatusChangeListener listener) {
        mOnStatusChangeListeners.put(listener.hashCode(), listener);
    }

    public void removeOnStatusChangeListener(OnStatusChangeListener listener) {
        mOnStatusChangeListeners.remove(listener.hashCode());
    }

    public void addOnTripListener(OnTripListener listener) {
        mOnTripListeners.put(listener.hashCode(), listener);
    }

    public void removeOnTripListener(OnTripListener listener) {
        mOnTripListeners.remove(listener.hashCode());
    }

    /**
     * Reads the last stored trip; OnTripListeners get it, OnErrorListeners hear if there is none.
     */
    public abstract void fetchStoredTrip() throws NotYetConnectedException;

    public void fetchBluetoothVersion() throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        throw new CommandCurrentlyUnavailableException("This device cannot tell its Bluetooth version.");
    }

    public void fetchTransmitPower() throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        throw new CommandCurrentlyUnavailableException("This device cannot tell its transmit power.");
    }

    public void setTransmitPower(int level) throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        throw new CommandCurrentlyUnavailableException("This device cannot set its transmit power.");
    }

    public void setTransmitPower(Power level) throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        setTransmitPower(level.ordinal());
    }

    /**
     * Repairs the configuration of the device's Bluetooth module; the base has nothing to repair.
     */
    public void fixBluetoothModuleConf() throws NotYetConnectedException {
        if (!isConnected())
            throw new NotYetConnectedException();
    }

    /**
     * Queues a command at the end of the queue.
     */
    protected void execute(CommandSequence command) throws NotYetConnectedException {
        execute(command, false);
    }

    /**
     * @param first whether the command goes to the front of the queue
     */
    protected void execute(CommandSequence command, boolean first) throws NotYetConnectedException {
        if (!isConnected())
            throw new NotYetConnectedException();
        if (first)
            mCommands.addFirst(command);
        else
            mCommands.add(command);
    }

    /**
     * Called on the main thread with the result of each command.
     */
    protected void onCommandResult(Class<?> commandClass, String result) {
        Log.i("%s: %s", commandClass.getSimpleName(), result);
    }

    /**
     * Called on the main thread with data the device sent unasked.
     */
    protected abstract void onData(String data);

    protected abstract WatchThread getNewWatchThread();

    public enum Status {
        UNKNOWN,
        FOR_HIRE,
        HIRED,
        STOPPED
    }

    /**
     * Transmit power levels, lowest first.
     */
    public enum Power {
        LOWEST,
        LOW,
        MEDIUM,
        HIGH,
        HIGHEST
    }

    /**
     * What a ConnectionTask publishes: CONNECTED; RESULT with the command class and its result;
     * ERROR with the exception; DATA with the data.
     */
    protected enum Event {
        CONNECTED,
        RESULT,
        ERROR,
        DATA
    }

    public interface OnConnectListener {
        void onConnect(HaleDevice device);
    }

    public interface OnCloseListener {
        void onClose(HaleDevice device);
    }

    public interface OnErrorListener {
        void onError(HaleDevice device, Exception e);
    }

    /**
     * Hears each status read from the device.
     */
    public interface OnStatusListener {
        void onStatus(HaleDevice device, Status status);
    }

    /**
     * Hears when the status differs from the last one.
     */
    public interface OnStatusChangeListener {
        void onStatusChange(HaleDevice device, Status status);
    }

    public interface OnTripListener {
        void onTrip(HaleDevice device, Trip trip);
    }

    /**
     * Runs one ConnectionTask at a time, and with reconnect, a new one WATCH_INTERVAL after the
     * last has ended.
     */
    protected abstract class WatchThread extends Thread {
        private final long mWatchInterval = Settings.getLong(Settings.WATCH_INTERVAL);
        private volatile boolean mReconnect;
        private volatile boolean mCancelled;
        private volatile ConnectionTask mTask;

        protected abstract ConnectionTask getNewConnectionTask();

        @Override
        public void run() {
            do {
                ConnectionTask task = getNewConnectionTask();
                mTask = task;
                if (mCancelled)
                    break;
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDeviceProvider);
                try {
                    task.mDone.await();
                    Thread.sleep(mWatchInterval);
                } catch (InterruptedException e) {
                    break;
                }
            } while (mReconnect && !mCancelled);
        }

        void cancel() {
            mCancelled = true;
            interrupt();
            ConnectionTask task = mTask;
            if (task != null)
                task.cancel(true);
        }
    }

    /**
     * Connects to the device (doInBackground returns the exception that kept it from connecting,
     * or null). Subclasses go on to work the command queue until the task is cancelled.
     */
    protected class ConnectionTask extends AsyncTask<BluetoothDeviceProvider, Object, Exception> {
        private final int mMaxRetries = Settings.getInt(Settings.MAX_RETRIES);
        private final int mInsecureAfter = Settings.getInt(Settings.TRY_INSECURE_CONNECTION_AFTER_X_RETRIES);
        private final long mRetryWait = Settings.getLong(Settings.RETRY_WAIT);
        final CountDownLatch mDone = new CountDownLatch(1);
        private BluetoothSocket mSocket;
        private boolean mWasConnected;
        protected InputStream mIn;
        protected OutputStream mOut;
        /**
         * System.nanoTime() at which the status is polled next.
         */
        protected long mNextPoll;

        @Override
        protected Exception doInBackground(BluetoothDeviceProvider... devices) {
            IOException error = null;
            for (int i = 0; i < mMaxRetries && !isCancelled(); i++) {
                try {
                    mAdapterProvider.cancelDiscovery();
                    mSocket = devices[0].createRfcommSocket(SERIAL_PORT_SERVICE, i >= mInsecureAfter);
                    mSocket.connect();
                    mIn = mSocket.getInputStream();
                    mOut = mSocket.getOutputStream();
                    mCommands.clear();
                    mConnected = true;
                    mWasConnected = true;
                    publishProgress(Event.CONNECTED);
                    return null;
                } catch (IOException e) {
                    Log.w(e);
                    error = e;
                    closeSocket();
                    try {
                        Thread.sleep(mRetryWait);
                    } catch (InterruptedException e1) {
                        break;
                    }
                }
            }
            return error;
        }

        protected boolean isCommandQueued(Class<?> commandClass) {
            for (CommandSequence command : mCommands)
                if (command.getClass() == commandClass)
                    return true;
            return false;
        }

        /**
         * Passes on data the device sent unasked, then runs the queued commands, each with up to
         * max_retries tries, and publishes their results or errors.
         *
         * @return false when the connection is lost or the task is cancelled
         */
        protected boolean workCommandQueue() {
            try {
                publishData();
                CommandSequence command;
                while (!isCancelled() && (command = mCommands.poll()) != null) {
                    Exception error = null;
                    for (int i = 0; i < mMaxRetries; i++) {
                        try {
                            publishProgress(Event.RESULT, command.getClass(), command.execute(mIn, mOut, i == mMaxRetries - 1));
                            error = null;
                            break;
                        } catch (IOException e) {
                            throw e;
                        } catch (PrinterOutOfPaperException e) {
                            error = e;
                            break;
                        } catch (Exception e) {
                            // A late or garbled reply is passed on, so that the next try starts clean.
                            Log.w(e);
                            error = e;
                            publishData();
                        }
                    }
                    if (error != null)
                        publishProgress(Event.ERROR, error);
                }
            } catch (IOException e) {
                if (!isCancelled())
                    publishProgress(Event.ERROR, e);
                return false;
            }
            return !isCancelled();
        }

        private void publishData() throws IOException {
            if (mIn.available() > 0) {
                try {
                    publishProgress(Event.DATA, CommandSequence.read(mIn, READ_DATA_TIMEOUT, 0));
                } catch (TimeoutException e) {
                    // cannot happen, the data is there
                }
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            switch ((Event) values[0]) {
                case CONNECTED:
                    mWasConnected = true;
                    for (OnConnectListener l : mOnConnectListeners.values())
                        l.onConnect(HaleDevice.this);
                    break;
                case RESULT:
                    onCommandResult((Class<?>) values[1], (String) values[2]);
                    break;
                case ERROR:
                    for (OnErrorListener l : mOnErrorListeners.values())
                        l.onError(HaleDevice.this, (Exception) values[1]);
                    break;
                case DATA:
                    onData((String) values[1]);
                    break;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            if (e != null)
                for (OnErrorListener l : mOnErrorListeners.values())
                    l.onError(HaleDevice.this, e);
            finish();
        }

        @Override
        protected void onCancelled(Exception e) {
            finish();
        }

        private void finish() {
            closeSocket();
            if (mWasConnected) {
                mConnected = false;
                for (OnCloseListener l : mOnCloseListeners.values())
                    l.onClose(HaleDevice.this);
            }
            mDone.countDown();
        }

        private void closeSocket() {
            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    Log.w(e);
                }
            }
        }
    }
}
