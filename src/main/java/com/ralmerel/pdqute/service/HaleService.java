/*
 * Keeps one Bluetooth connection to a paired printer, picked by its device name, and reports
 * device events to the app as local broadcasts. Activities bind through HaleServiceBinder and call
 * connectDevice, print, checkConnect or disconnectDevice. handleConnect builds a Printer and
 * registers this service for its connect, close, error, status, trip and print-finished callbacks.
 * Each callback becomes an ACTION_BTDEVICE_EVENT intent whose EVENT_TYPE is "connection_status",
 * "error", "status", "trip" or "print", with EVENT_VALUE and EVENT_MESSAGE carrying the detail.
 * The Printer held in mPrinter is the shared state, and a close reported by the device stops the
 * service.
 */
package com.ralmerel.pdqute.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.PrintJob;
import at.hale.toolkit.Printer;
import at.hale.toolkit.TaximeterEps;
import at.hale.toolkit.Trip;
import at.hale.toolkit.exceptions.NotYetConnectedException;

import com.ralmerel.pdqute.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HaleService extends Service implements HaleDevice.OnConnectListener,
        HaleDevice.OnCloseListener, HaleDevice.OnStatusChangeListener,
        HaleDevice.OnTripListener, Printer.OnFinishedListener, HaleDevice.OnErrorListener {

    /**
     * Action of every broadcast sent here; receivers tell events apart by the string stored under
     * EVENT_TYPE.
     */
    public static final String ACTION_BTDEVICE_EVENT = "bt_device_event";
    public static final String EVENT_TYPE = "com.ralmerel.pdqute.service.event.type";
    public static final String EVENT_VALUE = "com.ralmerel.pdqute.service.event.value";
    public static final String EVENT_MESSAGE = "com.ralmerel.pdqute.service.event.message";

    private static final String ACTION_CONNECT_DEVICE = "com.ralmerel.pdqute.service.action.connect";
    private static final String ACTION_GET_STATUS = "com.ralmerel.pdqute.service.action.status";
    private static final String ACTION_DISCONNECT_DEVICE = "com.ralmerel.pdqute.service.action.disconnect";
    private static final String ACTION_PRINT = "com.ralmerel.pdqute.service.action.print";
    private static final String ACTION_CHECK = "com.ralmerel.pdqute.service.action.check";
    public static final String PRINT_DATA = "com.ralmerel.pdqute.service.print.data";

    /**
     * Returned by onBind so that a bound client can call getService and invoke the public methods
     * directly on this instance.
     */
    private final IBinder binder = new HaleServiceBinder();

    private TaximeterEps mTaximeter;
    private Printer mPrinter;
    /**
     * Created only in onStartCommand; repeatConnect posts its retries on it, so the service must
     * have been started before a retry is scheduled.
     */
    private Handler mHandler;
    /**
     * Retries scheduled since the last connectDevice; repeatConnect stops rescheduling once this
     * reaches 10.
     */
    private int mCounter;
    /**
     * True while a connect cycle is running, so a second connectDevice call during the retries is
     * ignored instead of starting a parallel chain.
     */
    private boolean mTryConnect;

    public HaleService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class HaleServiceBinder extends Binder {
        public HaleService getService() {
            return HaleService.this;
        }
    }

    //controllable commands from activity
    public void connectDevice() {
        if(mTryConnect) return;
        // Reset so that each new cycle gets the full number of retries.
        mCounter = 0;
        repeatConnect();
    }

    public void disconnectDevice() {
        handleDisconnect();
    }

    public void print(List<String> aLinesToPrint) {
        handlePrint(TextUtils.join("\n", aLinesToPrint));
    }

    public void print(String aLine) {
        handlePrint(aLine);
    }

    public void checkConnect()
    {
        // The state goes out as a "connection_status" broadcast rather than a return value, so
        // listeners get it through the same channel as the device callbacks.
        boolean connected = mPrinter != null && mPrinter.isConnected();

        ReturnPrinterStatus(connected);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A Handler built with no arguments uses the Looper of the thread running onStartCommand,
        // the main thread, so the retry Runnables run there.
        if (mHandler == null) {
            mHandler = new Handler();
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Logger.logError("Bluetooth device error.");
            return START_REDELIVER_INTENT;
        }

        // START_REDELIVER_INTENT is returned on both paths, so if the system kills the service it
        // is restarted and the last intent is delivered again; a missing adapter is only logged.
        return START_REDELIVER_INTENT;
    }

    public boolean isPrinterConnected()
    {
        return mPrinter != null && mPrinter.isConnected();
    }

    /**
     * Returns true once the stored-trip request has been issued, not when a trip arrives. Returns
     * false when no printer is connected or the call throws NotYetConnectedException.
     */
    public boolean fetchStoredTrip() {
        if(isPrinterConnected()) {
            try {
                mPrinter.fetchStoredTrip();
                return true;
            } catch (NotYetConnectedException e) {
                Logger.logError("", e);
            }
        }
        return false;
    }

    /**
     * Calls handleConnect now and, while it reports false, schedules itself again 2000 ms later.
     * With mCounter counting up from 0, at most 10 retries follow the first attempt, 11 calls in
     * all, and then mTryConnect is cleared.
     */
    private boolean repeatConnect() {
        mTryConnect = true;
        Logger.logInfo("Repeat connect cmd.");
        boolean connected = handleConnect();

        if(connected || mCounter >= 10) {
            mTryConnect = false;
        } else {
            mCounter++;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    repeatConnect();
                }
            }, 2000);
        }
        return connected;
    }

    /**
     * Scans the bonded devices and keeps the last one whose name matches ^HALE.*TPD.* ignoring
     * case (e.g. "Hale-TPD 01"); names matching ^HALE.*FDS.* are only logged. Returns false only
     * when the adapter or the bonded set is null, and true otherwise, whether or not a printer was
     * found.
     */
    private boolean handleConnect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Logger.logError("Bluetooth device error.");
            return false;
        }

        Set<BluetoothDevice> paired = adapter.getBondedDevices();
        if (paired == null) {
            Logger.logError("No paired devices.");
            return false;
        }

        BluetoothDevice meter = null;
        boolean isLowEnergyDevice = false;

        for (BluetoothDevice device : paired) {
            // The Bluetooth type is checked only on API 18 exactly; on every other level the flag
            // stays false, and it is used only in the log line below.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                isLowEnergyDevice = device.getType() == BluetoothDevice.DEVICE_TYPE_LE;
            } else {
                isLowEnergyDevice = false;
            }

            Logger.logInfo("Found BT device: " + device.getName() + ", adress: " + device.getAddress() + ", Low-energy: " + isLowEnergyDevice);

            // Devices with a null or empty name are skipped because both patterns match on the
            // name.
            if(TextUtils.isEmpty(device.getName()))
                continue;

            Pattern faredataPattern = Pattern.compile("^HALE.*FDS.*", Pattern.CASE_INSENSITIVE);
            Pattern printerPattern = Pattern.compile("^HALE.*TPD.*", Pattern.CASE_INSENSITIVE);

            Matcher faredataMatcher = faredataPattern.matcher(device.getName());
            Matcher printerMatcher = printerPattern.matcher(device.getName());

            if (faredataMatcher.matches()) {
                Logger.logInfo("Taximeter found.");
            } else if (printerMatcher.matches()) {
                Logger.logInfo("Printer found.");

                // There is no break, so when several printers match, the last one in the set's
                // iteration order wins.
                meter = device;
            }
        }

        if (meter != null) {
            // The old printer's close listener is removed before closing it, so its onClose does
            // not broadcast "disconnected" or call stopSelf while the printer is being replaced.
            if (mPrinter != null) {
                mPrinter.removeOnCloseListener(this);
                mPrinter.close();
            }
            mPrinter = new Printer(this, meter);
            mPrinter.addOnConnectListener(this);
            mPrinter.addOnCloseListener(this);
            mPrinter.addOnErrorListener(this);
            mPrinter.addOnStatusChangeListener(this);
            mPrinter.addOnTripListener(this);
            mPrinter.addOnFinishedListener(this);
            mPrinter.connect(true);
            // Starting the service, not only binding to it, keeps it running after clients unbind;
            // this start also triggers onStartCommand, which creates mHandler if it is missing.
            startService(new Intent(getBaseContext(), HaleService.class));
        } else {
            Logger.logInfo("Printer not found.");

            // Sent when no paired name matches the printer pattern, as "connection_status" with
            // the value "no_device_found".
            Intent intent = new Intent(ACTION_BTDEVICE_EVENT);
            //report that no printer was found
            intent.putExtra(EVENT_TYPE, "connection_status");
            intent.putExtra(EVENT_VALUE, "no_device_found");
            intent.putExtra(EVENT_MESSAGE, "Device disconnected.");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        return true;
    }

    private void handleDisconnect() {
        if (mTaximeter != null) {
            mTaximeter.close();
        }
        if (mPrinter != null) {
            mPrinter.close();
        }
        // Both devices are closed before stopSelf ends the started state that began in
        // handleConnect.
        stopSelf();
    }

    private void handlePrint(String aLine) {
        // When no printer is connected, the text is dropped with no broadcast and no log.
        if (mPrinter != null && mPrinter.isConnected()) {
            try {
                // Every job uses the same fixed id; the text, possibly several lines joined by
                // "\n", is added with a single append.
                PrintJob job = new PrintJob("MY-PRINTJOB-ID");
                String line = aLine;
                job.append(line);
                mPrinter.print(job);
            } catch (NotYetConnectedException e) {
                Logger.logError("Printer not connected.", e);
            }
        }
    }

    @Override
    public void onConnect(HaleDevice device) {
        Logger.logInfo("Device connected: " + device.getMac());

        //broadcast device connection status
        Intent intent = new Intent(ACTION_BTDEVICE_EVENT);
        intent.putExtra(EVENT_TYPE, "connection_status");
        intent.putExtra(EVENT_VALUE, "connected");
        intent.putExtra(EVENT_MESSAGE, "Device connected.");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Maps true to "connected" / "Device connected." and false to "disconnected" / "Device
     * disconnected.".
     */
    public void ReturnPrinterStatus(boolean connected)
    {
        //broadcast device connection status
        Intent intent = new Intent(ACTION_BTDEVICE_EVENT);
        intent.putExtra(EVENT_TYPE, "connection_status");
        intent.putExtra(EVENT_VALUE, (connected)? "connected":"disconnected");
        intent.putExtra(EVENT_MESSAGE, (connected)? "Device connected.":"Device disconnected.");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onClose(HaleDevice device) {
        // Besides the broadcast, this stops the service, so a close reported by the device ends
        // the service until it is started again.
        Logger.logInfo("Device closed: " + device.getMac());

        //broadcast device disconnection status
        Intent intent = new Intent(ACTION_BTDEVICE_EVENT);
        intent.putExtra(EVENT_TYPE, "connection_status");
        intent.putExtra(EVENT_VALUE, "disconnected");
        intent.putExtra(EVENT_MESSAGE, "Device disconnected.");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        //close service
        stopSelf();
    }

    @Override
    public void onError(HaleDevice device, Exception e) {
        Logger.logInfo("Error: " + e.toString());

        //broadcast device error
        Intent intent = new Intent(ACTION_BTDEVICE_EVENT);
        intent.putExtra(EVENT_TYPE, "error");
        intent.putExtra(EVENT_VALUE, e.toString());
        intent.putExtra(EVENT_MESSAGE, e.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onStatusChange(HaleDevice device, HaleDevice.Status status) {
        // The switch has only a default branch, so every status is logged and broadcast as type
        // "status" with the status name as its value.
        switch (status) {
            default:
                Logger.logInfo("Status Changed: " + status.toString());

                //if status is for-hire, we get trip automatically
                if (status.equals(HaleDevice.Status.FOR_HIRE)) {
                    // On FOR_HIRE the stored trip is requested from the device that reported the
                    // status; a NotYetConnectedException is printed and the status is still
                    // broadcast.
                    try {
                        device.fetchStoredTrip();
                    } catch (NotYetConnectedException e) {
                        e.printStackTrace();
                    }
                }

                //broadcast device status
                Intent intent = new Intent(ACTION_BTDEVICE_EVENT);
                //send status of connected device
                intent.putExtra(EVENT_TYPE, "status");
                intent.putExtra(EVENT_VALUE, status.toString());
                intent.putExtra(EVENT_MESSAGE, "Status changed to " + status.toString());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                break;
        }
    }

    @Override
    public void onTrip(HaleDevice device, Trip trip) {
        try{
            //broadcast trip received event
            Intent intent = new Intent(ACTION_BTDEVICE_EVENT);
            intent.putExtra(EVENT_TYPE, "trip");
            // The trip goes into the intent as a Parcelable, so receivers read EVENT_VALUE with
            // getParcelableExtra. An exception before sendBroadcast, such as a failed cast, is
            // logged and no event is sent.
            intent.putExtra(EVENT_VALUE, (Parcelable) trip);
            intent.putExtra(EVENT_MESSAGE, "Trip received, total: " + trip.getTotal());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            Logger.logInfo("Trip Received" + trip.getTotal());
        } catch (Exception e) {
            Logger.logError("Printer not connected.", e);
        }
    }

    @Override
    public void onFinished(HaleDevice device, String message) {
        Logger.logInfo("Printer Finished");

        //broadcast print finished event
        Intent intent = new Intent(ACTION_BTDEVICE_EVENT);
        intent.putExtra(EVENT_TYPE, "print");
        // The message string passed to this callback is not forwarded; clients only learn that the
        // job finished.
        intent.putExtra(EVENT_VALUE, "finished");
        intent.putExtra(EVENT_MESSAGE, "Print job finished");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
