package at.hale.toolkit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import at.hale.toolkit.exceptions.CommandCurrentlyUnavailableException;
import at.hale.toolkit.exceptions.InvalidTripDataException;
import at.hale.toolkit.exceptions.NotYetConnectedException;
import at.hale.toolkit.exceptions.TripNotFoundException;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents a HAL-E printer.
 */
public class Printer extends HaleDevice {
    /**
     * Set when a STOPPED to FOR_HIRE change starts a stored-trip read. While it is set, a failed
     * or unchanged read is retried after a delay, and its errors are not passed to error
     * listeners.
     */
    protected boolean mIsAutoTripTrigger = false;
    protected final Handler mHandler = new Handler();
    /**
     * Re-runs the stored-trip read from the handler. The delayed run can fire after the connection
     * is gone, so NotYetConnectedException is ignored here.
     */
    protected final Runnable mFetchStoredTripCallback = new Runnable() {
        @Override
        public void run() {
            try {
                fetchStoredTrip();
            } catch (NotYetConnectedException e) {
            }
        }
    };
    /**
     * Listeners are keyed by hashCode. Adding the same listener twice keeps one entry, and two
     * listeners with equal hash codes replace each other.
     */
    protected final ConcurrentHashMap<Integer, OnFinishedListener> mOnFinishedListeners = new ConcurrentHashMap<>();
    protected final ConcurrentHashMap<Integer, OnFirmwareInfoListener> mOnFirmwareInfoListeners = new ConcurrentHashMap<>();

    public Printer(Context context, BluetoothAdapter adapter, BluetoothDevice device) {
        super(context, new AndroidBluetoothAdapter(adapter), new AndroidBluetoothDevice(device));
    }

    public Printer(Context context, BluetoothAdapter adapter, String address) {
        super(context, new AndroidBluetoothAdapter(adapter), address);
    }

    public Printer(Context context, BluetoothDevice device) {
        super(context, new AndroidBluetoothAdapter(), new AndroidBluetoothDevice(device));
    }

    public Printer(Context context, BluetoothAdapterProvider adapterProvider, BluetoothDeviceProvider deviceProvider) {
        super(context, adapterProvider, deviceProvider);
    }

    public Printer(Context context, BluetoothAdapterProvider adapterProvider, String address) {
        super(context, adapterProvider, address);
    }

    public Printer(Context context, String address) {
        super(context, new AndroidBluetoothAdapter(), address);
    }

    public void addOnFinishedListener(OnFinishedListener listener) {
        // Replaces any listener with the same hashCode.
        mOnFinishedListeners.put(listener.hashCode(), listener);
    }

    public void removeOnFinishedListener(OnFinishedListener listener) {
        mOnFinishedListeners.remove(listener.hashCode());
    }

    public void addOnFirmwareInfoListener(OnFirmwareInfoListener listener) {
        mOnFirmwareInfoListeners.put(listener.hashCode(), listener);
    }

    public void removeOnFirmwareInfoListener(OnFirmwareInfoListener listener) {
        mOnFirmwareInfoListeners.remove(listener.hashCode());
    }

    /**
     * Creates and executes a command, having the printer print something.
     *
     * @param printJob the print job containing what should be printed.
     * @throws NotYetConnectedException - if you should have established a connection to the device prior to calling this method
     */
    public void print(PrintJob printJob) throws NotYetConnectedException {
        execute(new Print(printJob));
    }

    /**
     * Fetches the firmware info to learn the printer's character set, then prints all printable
     * characters of that set (or a fixed character table if no set is known).
     *
     * @throws NotYetConnectedException - if you should have established a connection to the device prior to calling this method
     */
    public void printTest() throws NotYetConnectedException {
        // One-shot listener: it handles the next firmware info from this printer, then removes
        // itself.
        final OnFirmwareInfoListener listener = new OnFirmwareInfoListener() {
            @Override
            public void onFirmwareInfo(HaleDevice device, String name, Charset charset, Calendar calReleaseDate) {
                if (device.equals(Printer.this)) {
                    // Removed before printing, so a later fetchFirmwareInfo does not print the
                    // test page again.
                    removeOnFirmwareInfoListener(this);
                    PrintJob printJob = new PrintJob();
                    printJob.setSpacingLines(10);
                    if (charset == null) {
                        printJob.append(" !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~\u02db\u20ac\u00fc\u00e9\u00e2\u00e4\u00e0\u00e5\u00e7\u00ea\u00eb\u00e8\u00ef\u00ee\u00ec\u00c4\u00c5\u00c9\u00c6\u0254\u00f4\u00f6\u00f2\u00fb\u00f9\u00ff\u00d6\u00dc\u00a2\u00a3\u00a5\u00c2\u0192\u00e1\u00ed\u00f3\u00fa\u00f1\u00d1\u0151\u0171\u00d3\u00da\u0150\u00bd\u00bc\u0170\u00ab\u00bb\u00cd\u00c1\u2593\u2502\u2524\u0100\u010a\u0112\u012a\u0136\u1e60\u0122\u0145\u00bf\u00a1\u2510\u2514\u2534\u252c\u251c\u2500\u253c\u00c0\u00c7\u255a\u2554\u2569\u2566\u2560\u2550\u256c\u00b8\u00f0\u00d0\u00ca\u00cb\u00c8\u0131\u00f8\u00ce\u00cf\u2518\u250c\u2588\u2584\u00a6\u00cc\u2580\u00e6\u00df\u00d4\u00d2\u03a3@\u00b5\u00fe\u00de\u00d8\u00db\u00d9\u00fd\u00dd\u00af\u00b4\u2a2a\u00b1\u2265\u2264\u00be\u00a7\u00f7\u2248\u00ba\u00a8\u00b7\u00b9\u00b3\u00b2\u00a9\u02c7");
                    } else {
                        // Decodes each single byte value from 0 to 255 with the printer's charset.
                        // Values from 128 up become negative bytes but are decoded as the unsigned
                        // value.
                        for (int i = 0; i < 256; i++) {
                            // trim() turns space and other characters at or below U+0020 into an
                            // empty string, so the length check below drops them.
                            String s = new String(new byte[]{(byte) i}, charset).trim();
                            // Keeps only bytes that decode to exactly one character. isISOControl
                            // also drops DEL and U+0080 to U+009F.
                            if (s.length() == 1 && !Character.isISOControl(s.charAt(0))) {
                                printJob.append(s);
                            }
                        }
                    }
                    try {
                        print(printJob);
                    } catch (NotYetConnectedException e) {
                    }
                }
            }
        };
        addOnFirmwareInfoListener(listener);
        // The listener is registered before the request, so the response cannot arrive unobserved.
        try {
            fetchFirmwareInfo();
        } catch (NotYetConnectedException e) {
            removeOnFirmwareInfoListener(listener);
            throw e;
        }
    }

    public void fetchFirmwareInfo() throws NotYetConnectedException {
        execute(new PrinterFirmwareInfo());
    }

    @Override
    public void fetchBluetoothVersion() throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        super.fetchBluetoothVersion();
    }

    @Override
    public void fetchTransmitPower() throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        super.fetchTransmitPower();
    }

    /**
     * Sets the transmit power of this printer.
     *
     * @param level the power level.
     * @throws NotYetConnectedException - if you should have established a connection to the device prior to calling this method
     */
    @Override
    public void setTransmitPower(int level) throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        execute(new SetTransmitPower(level));
    }

    @Override
    public void setTransmitPower(Power level) throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        super.setTransmitPower(level);
    }

    /**
     * Runs the printer's configuration fix command, then the generic Bluetooth module fix.
     *
     * @throws NotYetConnectedException - if you should have established a connection to the device prior to calling this method
     */
    @Override
    public void fixBluetoothModuleConf() throws NotYetConnectedException {
        // The printer-specific fix runs before the generic module fix.
        execute(new FixConfMode(), true);
        super.fixBluetoothModuleConf();
    }

    @Override
    public void fetchStoredTrip() throws NotYetConnectedException {
        execute(new StoredTrip());
    }

    @Override
    protected void onCommandResult(Class<?> commandClass, String result) {
        super.onCommandResult(commandClass, result);
        if (commandClass == TaxiStatusViaPrinter.class) {
            Status status = Status.valueOf(result);
            // trigger onStatus listeners
            for (OnStatusListener l : mOnStatusListeners.values())
                l.onStatus(this, status);
            // Status listeners fire on every poll. Change listeners fire only when the status
            // differs from the last one.
            if (mLastStatus != status) {
                // If taximeter state went from stopped to for hire, then we want to send the
                // command that reads the last stored taxi fare to see if it is different from
                // the one we already know.
                if (mLastStatus == Status.STOPPED && status == Status.FOR_HIRE) {
                    try {
                        mIsAutoTripTrigger = true;
                        fetchStoredTrip();
                    } catch (NotYetConnectedException e) {
                    }
                }
                // If the taximeter leaves for hire while still waiting for a new trip, cancel any
                // previously queued attempt to read it.
                else if (mLastStatus == Status.FOR_HIRE && mIsAutoTripTrigger) {
                    // Only a queued delayed read is removed. A read already sent still returns,
                    // and mIsAutoTripTrigger is cleared here, so its result goes through the
                    // non-automatic path.
                    mHandler.removeCallbacks(mFetchStoredTripCallback);
                    mIsAutoTripTrigger = false;
                }
                mLastStatus = status;
                for (OnStatusChangeListener l : mOnStatusChangeListeners.values())
                    l.onStatusChange(this, mLastStatus);
            }
        } else if (commandClass == StoredTrip.class) {
            Trip trip = null;
            try {
                trip = new Trip(result);
                if (Settings.getBoolean(Settings.TRIP_AUTO_SANITIZE))
                    trip.sanitize(mContext);
            } catch (Exception e) {
                Log.w(e);
                // If no trip has ever been read, invalid trip data is reported as "no stored trip"
                // instead.
                if (mLastTrip == null && e instanceof InvalidTripDataException)
                    e = new TripNotFoundException("There is no stored trip, yet!", e);
                // During an automatic read, failures are expected while the taximeter has not
                // stored the fare yet, so they are not reported.
                if (!mIsAutoTripTrigger)
                    for (OnErrorListener l : mOnErrorListeners.values())
                        l.onError(this, e);
            }
            if (mIsAutoTripTrigger) {
                // If received trip differs from last received, end this auto-trigger and send it
                // out through event. Otherwise poll again after a delay to see if the taximeter
                // has saved the last taxi fare by now.
                if (trip == null || trip.equals(mLastTrip)) {
                    // STATUS_POLLING_INTERVAL is in nanoseconds, because it is compared with
                    // System.nanoTime(). For example, 2_000_000_000 ns / 1_000_000 = 2000 ms, and
                    // times 5 gives a 10 000 ms delay. The division truncates before the multiply.
                    mHandler.postDelayed(mFetchStoredTripCallback, (STATUS_POLLING_INTERVAL / 1_000_000L) * 5);
                    // Returns without touching mLastTrip or the trip listeners. mIsAutoTripTrigger
                    // stays set, so the next result is handled the same way.
                    return;
                }
                mIsAutoTripTrigger = false;
            }
            if (trip != null) {
                // mLastTrip changes only on a successful parse, so failed reads keep the previous
                // trip for comparison.
                mLastTrip = trip;
                Log.i(trip.toString());
                for (OnTripListener l : mOnTripListeners.values())
                    l.onTrip(this, trip);
            }
        } else if (commandClass == Print.class) {
            for (OnFinishedListener l : mOnFinishedListeners.values())
                l.onFinished(this, result);
        } else if (commandClass == PrinterFirmwareInfo.class) {
            String name = null;
            Charset charset = null;
            Calendar calReleaseDate = null;
            if (result != null) {
                // Expects the "name\ncharset\nmillis" text built by PrinterFirmwareInfo. An
                // unknown charset arrives as an empty middle line.
                String[] info = result.split("\n");
                if (info.length > 0)
                    name = info[0];
                if (info.length > 1 && !TextUtils.isEmpty(info[1]))
                    charset = Charset.forName(info[1]);
                if (info.length > 2) {
                    calReleaseDate = new GregorianCalendar();
                    try {
                        calReleaseDate.setTimeInMillis(Long.parseLong(info[2]));
                    } catch (NumberFormatException e) {
                        // An unparsable timestamp gives a null date instead of the current time.
                        calReleaseDate = null;
                    }
                }
            }
            // Listeners are called even for a null result, with all values null.
            for (OnFirmwareInfoListener l : mOnFirmwareInfoListeners.values())
                l.onFirmwareInfo(this, name, charset, calReleaseDate);
        }
    }

    @Override
    protected void onData(String data) {
        Log.i("Printer sent unsolicited data for an unknown reason: \"%s\"", data);
    }

    @Override
    protected HaleDevice.WatchThread getNewWatchThread() {
        return new MyWatchThread();
    }

    /**
     * Listener for firmware information received from a specific device.
     */
    public interface OnFirmwareInfoListener {
        /**
         * @param device the printer
         * @param name   product name or <code>null</code> if it was not detectable
         * @param charset the currently selected upper-half character-set of the printer
         *                (ISO-8859-2 (Czech Republic), windows-1253 (Greece),
         *                windows-1251 (Serbia), ISO-8859-9 (Turkey), ISO-8859-13 (Lithuania),
         *                or null (Everything else))
         * @param releaseDate the firmware release date, or <code>null</code> if unknown
         */
        void onFirmwareInfo(HaleDevice device, String name, Charset charset, Calendar releaseDate);
    }

    /**
     * Listener for print job results.
     */
    public interface OnFinishedListener {
        /**
         * @param device the printer
         * @param result the result of the print command
         */
        void onFinished(HaleDevice device, String result);
    }

    protected class MyWatchThread extends WatchThread {
        @Override
        protected ConnectionTask getNewConnectionTask() {
            return new MyConnectionTask();
        }
    }

    protected class MyConnectionTask extends ConnectionTask {
        @Override
        protected Exception doInBackground(BluetoothDeviceProvider... devices) {
            Exception e = super.doInBackground(devices);
            if (e != null)
                return e;

            // Echo is turned off once per connection, queued before the first status poll.
            if (!isCommandQueued(TurnOffEcho.class))
                mCommands.add(new TurnOffEcho());
            while (!isCancelled()) {
                // The status poll is skipped if one is still queued, so a slow queue does not pile
                // up duplicate polls.
                if (System.nanoTime() > mNextPoll) {
                    if (!isCommandQueued(TaxiStatusViaPrinter.class))
                        mCommands.add(new TaxiStatusViaPrinter());
                    mNextPoll = System.nanoTime() + STATUS_POLLING_INTERVAL;
                }
                // A false result ends the task without an error.
                if (!workCommandQueue())
                    return null;
                try {
                    // Sleeps one hundredth of READ_DATA_TIMEOUT (integer division) between queue
                    // passes.
                    Thread.sleep(READ_DATA_TIMEOUT / 100L);
                } catch (InterruptedException e1) {
                    // An interrupt ends the loop and the task returns null.
                    break;
                }
            }
            return null;
        }
    }
}
