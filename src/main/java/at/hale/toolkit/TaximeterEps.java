package at.hale.toolkit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import at.hale.toolkit.exceptions.CommandCurrentlyUnavailableException;
import at.hale.toolkit.exceptions.EventNotFoundException;
import at.hale.toolkit.exceptions.InvalidEventDataException;
import at.hale.toolkit.exceptions.NotYetConnectedException;
import at.hale.toolkit.exceptions.TripNotFoundException;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Talking with a {@code Taximeter EPS} device.
 */
public class TaximeterEps
    extends HaleDevice
{

    /**
     * Last (stored) taximeter event.
     */
    private TaximeterEvent mLastEvent;
    /**
     * Buffered data.
     */
    protected final StringBuffer mData = new StringBuffer();


    /**
     * Creates a new instance.
     *
     * @param context A context.
     * @param bluetoothAdapter The Bluetooth adapter the device is connected to.
     * @param bluetoothDevice The Bluetooth device to connect to.
     */
    public TaximeterEps(
        final Context context,
        final BluetoothAdapter bluetoothAdapter,
        final BluetoothDevice bluetoothDevice)
    {
        super(context,
              new AndroidBluetoothAdapter(bluetoothAdapter),
              new AndroidBluetoothDevice(bluetoothDevice));
    }

    /**
     * Creates a new instance.
     *
     * @param context A context.
     * @param bluetoothAdapter The Bluetooth adapter the device is connected to.
     * @param bluetoothDeviceMac The MAC address of the Bluetooth device to connect to.
     */
    public TaximeterEps(
        final Context context,
        final BluetoothAdapter bluetoothAdapter,
        final String bluetoothDeviceMac)
    {
        super(context,
              new AndroidBluetoothAdapter(bluetoothAdapter),
              bluetoothDeviceMac);
    }

    /**
     * Creates a new instance.
     *
     * @param context A context.
     * @param bluetoothDevice The Bluetooth device to connect to.
     */
    public TaximeterEps(
        final Context context,
        final BluetoothDevice bluetoothDevice)
    {
        super(context,
              new AndroidBluetoothAdapter(),
              new AndroidBluetoothDevice(bluetoothDevice));
    }

    /**
     * Creates a new instance.
     *
     * @param context A context.
     * @param bluetoothAdapterProvider The (Bluetooth adapter) provider.
     * @param bluetoothDeviceProvider The (Bluetooth device) provider.
     */
    public TaximeterEps(
        final Context context,
        final BluetoothAdapterProvider bluetoothAdapterProvider,
        final BluetoothDeviceProvider bluetoothDeviceProvider)
    {
        super(context,
              bluetoothAdapterProvider,
              bluetoothDeviceProvider);
    }

    /**
     * Creates a new instance.
     *
     * @param context A context.
     * @param bluetoothAdapterProvider The (Bluetooth adapter) provider.
     * @param bluetoothDeviceMac The MAC address of the Bluetooth device to
     *        connect to.
     */
    public TaximeterEps(
        final Context context,
        final BluetoothAdapterProvider bluetoothAdapterProvider,
        final String bluetoothDeviceMac)
    {
        super(context,
              bluetoothAdapterProvider,
              bluetoothDeviceMac);
    }

    /**
     * Creates a new instance.
     *
     * @param context A context.
     * @param bluetoothDeviceMac The MAC address of the Bluetooth device to
     *        connect to.
     */
    public TaximeterEps(
        final Context context,
        final String bluetoothDeviceMac)
    {
        super(context,
              new AndroidBluetoothAdapter(),
              bluetoothDeviceMac);
    }

    /**
     * @see at.hale.toolkit.HaleDevice#setTransmitPower(int)
     */
    @Override
    public void setTransmitPower(final int power)
        throws NotYetConnectedException, CommandCurrentlyUnavailableException
    {
        this.execute(new SetTransmitPower(power));
    }

    /**
     * Reports the last trip seen on the data stream, if there is one.
     *
     * @see at.hale.toolkit.HaleDevice#fetchStoredTrip()
     */
    @Override
    public void fetchStoredTrip()
        throws NotYetConnectedException
    {
        // The listeners run from a Runnable posted to the calling thread's Looper, so they never
        // run before this method returns. new Handler() needs a Looper on the calling thread.
        new Handler().postDelayed(new Runnable() {
            public void run()
            {
                // Reports whatever trip is stored when the Runnable runs, not when this method was
                // called.
                if (null == TaximeterEps.this.mLastTrip) {
                    final TripNotFoundException e = new TripNotFoundException("There is no stored trip, yet!");
                    Log.w(e);
                    for(final OnErrorListener l : TaximeterEps.this.mOnErrorListeners.values()) {
                        l.onError(TaximeterEps.this, e);
                    }
                } else {
                    Log.i(TaximeterEps.this.mLastTrip.toString());
                    for(final OnTripListener l : TaximeterEps.this.mOnTripListeners.values()) {
                        l.onTrip(TaximeterEps.this, TaximeterEps.this.mLastTrip);
                    }
                }
            }
        }, 10);

    }

    @Override
    protected void onData(
        final String data)
    {
        // Reads arrive in arbitrary chunks, so data piles up here until a complete frame can be
        // parsed.
        this.mData.append(data);

        TaximeterEvent e = null;
        // Only one event is taken per call. A second complete frame already in the buffer waits
        // until the next chunk arrives.
        try {
            e = new TaximeterEvent(this.mData.toString());
        } catch (final EventNotFoundException enfe) {
            // The event may not be complete yet, so keep the buffer and try
            // again once more data has arrived.
        } catch (final InvalidEventDataException iede) {
            // Clearing the whole buffer stops the same bad frame from failing again on every
            // chunk. Any bytes that follow it are lost too.
            Log.w(iede);
            // When we're here, there really *was* an event. We'll just make
            // sure we're not tail-chasing, and reset the whole thing.
            this.mData.setLength(0);

            for(final OnErrorListener l : this.mOnErrorListeners.values()) {
                l.onError(TaximeterEps.this, iede);
            }
        }

        // getEndIndex() is the position of the LRC byte, so deleting up to it plus one removes the
        // frame and any bytes in front of its STX.
        if (null != e) {
            // Found an event; remove it from buffer…
            this.mData.delete(0, e.getEndIndex() + 1);
            // …and see what's next…

            if (e.equals(this.mLastEvent)) {
                // A repeated frame equal to the stored event is dropped without notifying status
                // listeners again. Only HIRED and FOR_HIRE events are ever stored, so other events
                // are never filtered here.
                return;
            }

            Log.i(e.toString());

            // Status listeners hear every non-duplicate event, including UNKNOWN ones. mLastEvent
            // stays unchanged for UNKNOWN events.
            this.setStatus(e.getStatus());
            if (HaleDevice.Status.HIRED == e.getStatus()) {
                // A HIRED event becomes the start point of the next trip.
                this.mLastEvent = e;
            } else if (HaleDevice.Status.FOR_HIRE == e.getStatus()) {

                // With this setting, a FOR_HIRE without a preceding HIRED gives a trip whose start
                // and end timestamps and odometer readings come from the same event, while its
                // fare is kept.
                if (Settings.getBoolean("taximeter_eps_incomplete_trips")) {
                    if ((null == this.mLastEvent) ||
                        (HaleDevice.Status.HIRED != this.mLastEvent.getStatus()))
                    {
                        // No start of the trip was seen, so use this event as
                        // its start as well.
                        this.mLastEvent = e;
                    }
                }

                // Without the setting, a previous FOR_HIRE event can still act as the start, so
                // the trip spans from that event to this one. Before any HIRED or FOR_HIRE event,
                // no trip is reported.
                if (null != this.mLastEvent) {
                    // Start values come from the stored event. End values, fare and extras come
                    // from this FOR_HIRE event, whose fare and extras are never null.
                    this.mLastTrip = new Trip(0,
                                              this.mLastEvent.getTimestamp(),
                                              e.getTimestamp(),
                                              this.mLastEvent.getOdometer(),
                                              e.getOdometer(),
                                              0.0,
                                              e.getFare().doubleValue(),
                                              e.getExtras().doubleValue(),
                                              false,
                                              false,
                                              false,
                                              false,
                                              false);
                    // Runs before the listeners, so they receive the trip after sanitize().
                    if (Settings.getBoolean("trip_auto_sanitize")) {
                        this.mLastTrip.sanitize(this.mContext);
                    }
                    Log.i(this.mLastTrip.toString());
                    for(final OnTripListener l : this.mOnTripListeners.values()) {
                        l.onTrip(this, this.mLastTrip);
                    }
                }
                // Remember this event as the reference for the next trip.
                this.mLastEvent = e;
            }
        }
    }

    @Override
    protected WatchThread getNewWatchThread()
    {
        // Supplying MyWatchThread makes every connection use MyConnectionTask, with its baud rate
        // setup and read loop.
        return new MyWatchThread();
    }

    /**
     * @param newStatus The new status.
     */
    private void setStatus(
        final HaleDevice.Status newStatus)
    {
        // Status listeners fire on every call. Change listeners fire only when the status differs,
        // and only after mLastStatus has been updated.
        for(final OnStatusListener l : this.mOnStatusListeners.values()) {
            l.onStatus(this, newStatus);
        }

        if (this.mLastStatus != newStatus) {
            Log.i("Taxi status changed from: \"%s\" to \"%s\"", this.mLastStatus.toString(), newStatus.toString());
            this.mLastStatus = newStatus;
            for(final OnStatusChangeListener l : this.mOnStatusChangeListeners.values()) {
                l.onStatusChange(this, this.mLastStatus);
            }
        }
    }


    protected class MyConnectionTask
        extends ConnectionTask
    {

        protected MyConnectionTask()
        {
        }

        @Override
        protected Exception doInBackground(
            final BluetoothDeviceProvider... deviceProvider)
        {
            // Attempt to discover and initialize device
            final Exception devicePrepareException = super.doInBackground(deviceProvider);
            if (null != devicePrepareException) {
                return devicePrepareException;
            }

            // Make sure the baud rate is set before any communication occurs.
            if (!isCommandQueued(FixUartBaudRate.class)) {
                // Queued after device preparation and before the read loop, which works the queue
                // after each read. The check avoids adding a second copy while one is still
                // waiting.
                mCommands.add(new FixUartBaudRate(FixUartBaudRate.BaudRate.BAUD_2400N));
            }

            while (!this.isCancelled()) {
                String data = null;
                // A timeout only means there was no data this round. The loop still goes on to
                // work the command queue.
                try {
                    data = CommandSequence.read(mIn, READ_DATA_TIMEOUT, 0);
                } catch (final IOException ioe) {
                    Log.w(ioe);
                    // A read error ends the task and becomes its result.
                    return ioe;
                } catch (final TimeoutException te) {
                    // Nothing to do here…
                }

                // Null or empty reads, including those after a timeout, are not passed on.
                if (!TextUtils.isEmpty(data)) {
                    this.publishProgress(Event.DATA, data);
                }

                // A false result from the command queue ends the task without an error.
                if (!workCommandQueue()) {
                    return null;
                }
            }

            return null;
        }

    }


    protected class MyWatchThread
        extends WatchThread
    {

        protected MyWatchThread()
        {
        }

        @Override
        protected ConnectionTask getNewConnectionTask()
        {
            return new MyConnectionTask();
        }

    }

}
