/*
 * Lets the user pick, check and test-print a receipt printer, with two paths chosen by
 * usesTaximeter(). In the direct path, searchDevices lists Bluetooth printers through StarIO and
 * selectPort stores the chosen port name and MAC address in PrinterSetting. checkPrinterStatus
 * then opens that port on a background task to set the Connected label. In taximeter mode the
 * activity binds HaleService in onResume and unbinds in onPause, hands connect, status and
 * printing to it, and updates the label only from its local "bt_device_event" broadcasts. Direct
 * test prints render a sample receipt from DaoConfig templates into a bitmap and send it as Star
 * emulation commands.
 */
package com.ralmerel.pdqute;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.ralmerel.pdqute.db.DaoConfig;
import com.ralmerel.pdqute.service.AnalyticsService;
import com.ralmerel.pdqute.service.HaleService;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.starmicronics.starioextension.commandbuilder.ISCBBuilder;
import com.starmicronics.starioextension.commandbuilder.SCBFactory;
import com.starmicronics.starioextension.starioextmanager.StarIoExtManagerListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class PrinterSetupActivity extends AppCompatActivityExt implements View.OnClickListener {
    /**
     * Ports from the latest Bluetooth search; selectPort's dialog looks up the tapped row by index
     * in this list, so it must stay in the same order as the names shown.
     */
    private List<PortInfo> mPortList;
    private int mTextColor;
    private int mLV_Row_AlternateColor;
    private int mPrimaryColor;
    private int mPrimaryColorAlpha;
    private TextView printerConnectedLabel;
    private Button connectPrinterButton;
    /**
     * Set only while bound in taximeter mode: null before onServiceConnected runs and again after
     * onServiceDisconnected.
     */
    private HaleService haleService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_setup);
        setOnClick(R.id.connect, this);
        setOnClick(R.id.test, this);

        this.printerConnectedLabel = (TextView) findViewById(R.id.status);
        this.connectPrinterButton = (Button) findViewById(R.id.connect);
        mPortList = new ArrayList();
        AnalyticsService.sendAnalytics(this, this.getClass().getSimpleName(), "");

    }

    @Override
    protected void onResume() {
        super.onResume();
        initStyle();

        // Taximeter mode puts off the status check until the binding completes (onServiceConnected
        // calls checkPrinterStatus) and listens for the service's device events; otherwise the
        // printer port is queried directly in the background.
        if(usesTaximeter()){
            Intent startIntent = new Intent(this, HaleService.class);
            bindService(startIntent, this.haleServiceConnection, Context.BIND_AUTO_CREATE);

            IntentFilter filter = new IntentFilter();
            filter.addAction("bt_device_event");
            LocalBroadcastManager.getInstance(this).registerReceiver(this.haleServiceReceiver, filter);
        }else{
            checkPrinterStatus();
        }

        DaoConfig config = new DaoConfig();

        // Colours are reread from config on every resume, so changes made elsewhere show when the
        // user comes back to this screen.
        mLV_Row_AlternateColor = config.getValInt("primary_color_alpha", getDb());
        mTextColor = config.getValInt("body_color", getDb());
        mPrimaryColor = config.getValInt("primary_color", getDb());
        mPrimaryColorAlpha = config.getValInt("primary_color_alpha", getDb());

        setTextViewColor(R.id.title, mPrimaryColor);

        findViewById(R.id.top_bar).setBackgroundColor(mPrimaryColor);
        ImageView printerImage = (ImageView)findViewById(R.id.printerImage);
        printerImage.setColorFilter(mPrimaryColor);
    }

    protected void onPause(){
        super.onPause();
        // Mirrors onResume: the binding and receiver registered there for taximeter mode are
        // released here, so a resume/pause pair leaves nothing bound or registered.
        if(usesTaximeter()){
            unbindService(this.haleServiceConnection);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.haleServiceReceiver);

        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.connect) {
            // The progress indicator shown here is hidden by searchDevices' completion in direct
            // mode, or by the receiver's connection_status event in taximeter mode.
            printerConnectedLabel.setText("Checking...");
            showProgress(true);

            if(usesTaximeter()){
                searchDeviceExt();
            }else{
                searchDevices();
            }

        } else if (viewId == R.id.test) {
           if(usesTaximeter()){
                testDeviceExt();
            }else{
                testDevice();
            }
        }
    }

    /**
     * Runs checkPrinterStatusOnline off the UI thread and passes the result to the listener on
     * completion; an exception is reported as offline (false), and the progress indicator is
     * hidden in both cases.
     */
    public void checkPrinterStatusOnlineOnBackground(final OnQueryResult listener) {
       showProgress(true);
        Tasks.executeInBackground(PrinterSetupActivity.this, new BackgroundWork<Boolean>() {
            @Override
            public Boolean doInBackground() throws Exception {
                return checkPrinterStatusOnline();
            }
        }, new Completion<Boolean>() {
            @Override
            public void onSuccess(Context context, Boolean result) {
                showProgress(false);
                if (listener != null)
                    listener.onQueryResult(result);
            }

            @Override
            public void onError(Context context, Exception e) {
                showProgress(false);
                if (listener != null)
                    listener.onQueryResult(false);
            }
        });
    }

    /**
     * Blocking status query that returns true only when a printer has been saved and its status
     * reports it is not offline.
     */
    public boolean checkPrinterStatusOnline(){
        PrinterSetting setting = new PrinterSetting(this);
        // An empty port name or MAC address means no printer has been chosen yet, so it counts as
        // offline without touching any port.
        if (TextUtils.isEmpty(setting.getPortName()) || TextUtils.isEmpty(setting.getMacAddress())) {
            return false;
        }
        StarIOPort port = null;
        try {
            // Opens the saved port with a 1000 timeout; StarIO exceptions from opening or reading
            // status are logged and fall through to false.
            port = StarIOPort.getPort(setting.getPortName(), setting.getMacAddress(), 1000, this);
            StarPrinterStatus status = port.retreiveStatus();
            if (!status.offline) {
                return true;
            }else{
                return false;
            }
        } catch (StarIOPortException e) {
            Logger.logError("checkPrinterStatus", e);
        } finally {
            // Runs on every path, including the early returns, so the port is not held open
            // between checks; errors from releasing it are ignored.
            if (port != null) {
                try {
                    StarIOPort.releasePort(port);
                } catch (StarIOPortException e) {
                }
            }
        }
        return false;
   }

    private void checkPrinterStatus(){

        // In taximeter mode nothing is returned here; the label changes only when the receiver
        // gets a connection_status event.
        if(usesTaximeter()){
           haleService.checkConnect();
        }else{
            checkPrinterStatusOnlineOnBackground(new OnQueryResult() {
                @Override
                public boolean onQueryResult(boolean isOnline) {
                    setConnectionStatusUI(isOnline);
                    return true;
                }
            });

        }
    }

    /**
     * Connected shows the label in the primary colour and hides the connect button (INVISIBLE
     * keeps its layout space); otherwise the label turns black and the button shows again.
     */
    private void setConnectionStatusUI(boolean connected){
        if(connected){
            this.printerConnectedLabel.setText("Connected");
            this.printerConnectedLabel.setTextColor(mPrimaryColor);
            connectPrinterButton.setVisibility(View.INVISIBLE);
        }else{
            this.printerConnectedLabel.setText("Not Connected");
            this.printerConnectedLabel.setTextColor(Color.BLACK);
            connectPrinterButton.setVisibility(View.VISIBLE);
        }
    }

    private void starIoExtManagerConnect(){
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {

            }
        }.execute();
    }

    /** connects using haleservice for taximeter */
    public void searchDeviceExt(){
        // Any exception from the service, including one raised when it is not bound yet, is logged
        // instead of escaping the click handler.
        try{
            haleService.connectDevice();
        }catch(Exception ex){
            Logger.logError("connect printer", ex);
        }

    }

    /** searches for Bluetooth printers and lets the user pick one */
    public void searchDevices(){
        showProgress(true);

            // Searches the "BT:" interface off the UI thread, and the completion gets a fresh
            // ArrayList holding the results.
            Tasks.executeInBackground(PrinterSetupActivity.this, new BackgroundWork<List<PortInfo>>() {
                        @Override
                        public List<PortInfo> doInBackground() throws Exception {
                            List<PortInfo> list = new ArrayList();
                            list.addAll(StarIOPort.searchPrinter("BT:",PrinterSetupActivity.this));
                            return list;
                        }
                    },
                    new Completion<List<PortInfo>>() {
                        @Override
                        public void onSuccess(Context context, List<PortInfo> result) {
                            showProgress(false);
                            // Stored before the dialog opens because selectPort's item handler
                            // looks up the picked index in mPortList; names are built in the same
                            // order, so entry i of btDevices matches entry i here. An empty result
                            // gives an empty array, and selectPort then shows no dialog.
                            mPortList = result;
                            if (result != null) {
                                String[] btDevices = new String[result.size()];
                                for (int i = 0; i < mPortList.size(); i++) {
                                    btDevices[i] = String.format("%s", (mPortList.get(i).getPortName()));
                                }
                                selectPort(btDevices, new OnDialogQueryResultObj() {
                                    @Override
                                    public boolean OnDialogResult(boolean isOK, Object object) {
                                        PortInfo portInfo = (PortInfo) object;
                                        if (portInfo != null) {
                                            // Saving the port name and MAC address makes this
                                            // printer the one later status checks and test prints
                                            // use, and the label is then refreshed from it.
                                            new PrinterSetting(PrinterSetupActivity.this)
                                                    .write(portInfo.getPortName(), portInfo.getMacAddress());
                                            checkPrinterStatus();
                                        }
                                        return false;
                                    }
                                });
                            }

                        }

                        @Override
                        public void onError(Context context, Exception exception) {
                            showProgress(false);
                            // Search failures show the exception message in a warning dialog; the
                            // label keeps its "Checking..." text.
                            Utils.showMessageDialog(PrinterSetupActivity.this, exception.getMessage(), R.string.warning, null);
                        }
                    });

    }

    /** prints test docket */
    public void testDevice(){
        // With no saved printer, the test button starts a search instead of printing.
        PrinterSetting setting = new PrinterSetting(this);
        if (TextUtils.isEmpty(setting.getPortName()) || TextUtils.isEmpty(setting.getMacAddress())) {
            searchDevices();
        } else {
            // 384 is the bitmap width in pixels passed to printFunction; the resulting command
            // bytes go to the saved port with a 10000 timeout.
            byte[] bytes = printFunction(null, null, getExampleString(), 384);
            Communication.sendCommands(bytes, setting.getPortName(), setting.getPrinterType(), 10000, this);
        }

    }

    /** test print using haleService (taximeter version) */
    public void testDeviceExt(){
        // Does nothing until the service binding has completed.
        if (haleService == null) {
            return;
        }
        List<String> testString = new ArrayList<>();
        testString.add(getExampleString());
        haleService.print(testString);
    }

    /**
     * Builds a sample receipt from the configured labels, header and footer, with fixed sample
     * values (sale 2.00, tip 1.00, total 3.00, a masked card number and expiry); lines end with
     * CRLF.
     */
    private String getExampleString(){
        JSONObject sale = new JSONObject();
        DaoConfig config = new DaoConfig();
        String terminalId = config.getValS("terminal_id", getDb());
        String receipt = "";

        receipt += config.getValS("receipt_template_receipt_header", getDb()) + "\r\n\n\n";
        // output the badge number with the label
        receipt += config.getValS("receipt_template_label_badge_number", getDb()) + config.getValS("receipt_template_receipt_badge_number", getDb()) + "\r\n";
        // output the date
        DateFormat df = new DateFormat();
        // The date is day/month/four-digit year; the time line below uses hh, an hour on a 12-hour
        // clock with no AM/PM marker.
        receipt += config.getValS("receipt_template_label_date", getDb()) + " " + df.format("dd/MM/yyyy", new Date()) + "\r\n";
        // output the time
        receipt += config.getValS("receipt_template_label_time", getDb()) + " " + df.format("hh:mm:ss", new Date()) + "\r\n\r\n";
        receipt += "----------------------------\r\n";
        // The sale is 2.0 formatted to 2 decimal places, while tip and total are literal text, so
        // changing one amount does not update the others.
        receipt += config.getValS("receipt_template_label_sale", getDb()) + " " + Utils.formatCurrencyDecimalPlacesNoPound(2.0, 2) + "\r\n";
        receipt += config.getValS("receipt_template_label_tip", getDb()) + " 1.00\r\n";
        receipt += "----------------------------\r\n";
        receipt += config.getValS("receipt_template_label_total", getDb()) + " 3.00\r\n\r\n";
        receipt += "Card Type" + "\r\n";
        receipt += config.getValS("receipt_template_label_card_number", getDb()) + " " + "************1234" + "\r\n";
        receipt += config.getValS("receipt_template_label_expiry", getDb()) + " " + "10/2019" + "\r\n";
        receipt += "PIN VERIFIED\r\n";
        receipt += "APPROVED\r\n";
        receipt += "\r\n";
        receipt += config.getValS("receipt_template_receipt_footer", getDb()) + "\r\n";
        return receipt;
    }

    /**
     * Shows the names as a tappable list; tapping row i passes mPortList.get(i) to the listener,
     * so btDevices must be built from the current mPortList. A null or empty array shows nothing,
     * and the listener is never called.
     */
    public void selectPort(final String[] btDevices, final OnDialogQueryResultObj listener) {
        if (btDevices != null && btDevices.length > 0) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select printer");
            builder.setItems(btDevices, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (listener != null)
                        listener.OnDialogResult(true, mPortList.get(i));
                }
            });
            builder.create().show();
        }
    }

    private final ServiceConnection haleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The status check runs as soon as the service is bound, which is why onResume does
            // not call it in taximeter mode.
            haleService = ((HaleService.HaleServiceBinder) binder).getService();
            checkPrinterStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that testDeviceExt returns early while the service is gone.
            haleService = null;
        }
    };


    /**
     * Handles only "bt_device_event" broadcasts whose event type is connection_status, and uses
     * the event value to set the label.
     */
    private BroadcastReceiver haleServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "bt_device_event":
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        String eventType = extras.getString("com.ralmerel.pdqute.service.event.type");

                        switch (eventType) {
                            case "connection_status":
                                String value = extras.getString("com.ralmerel.pdqute.service.event.value");
                                showProgress(false);
                                // "no_device_found" shows a warning and marks the printer not
                                // connected, and a value starting with "connected" marks it
                                // connected. Any other non-empty value marks it not connected, and
                                // an empty value only hides the progress indicator.
                                if(!TextUtils.isEmpty(value)){
                                    boolean  connected = false;
                                    if(value.equals("no_device_found")){
                                        new AlertDialog.Builder(PrinterSetupActivity.this)
                                                .setTitle("Warning")
                                                .setMessage("No device found")
                                                .setPositiveButton("OK", null)
                                                .show();
                                    }else if(value.startsWith("connected")){
                                        connected = true;
                                    }
                                    setConnectionStatusUI(connected);
                                }
                                break;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Maps each printer and accessory event to a fixed message in the status label.
     */
    private final StarIoExtManagerListener mStarIoExtManagerListener = new StarIoExtManagerListener() {
        @Override
        public void didPrinterImpossible() {
            setTextView(R.id.status, "Printer Impossible.");
        }

        @Override
        public void didPrinterOnline() {
            setTextView(R.id.status, "Printer Online.");
        }

        @Override
        public void didPrinterOffline() {
            setTextView(R.id.status, "Printer Offline.");
        }

        @Override
        public void didPrinterPaperReady() {
            setTextView(R.id.status, "Printer Paper Ready.");
        }

        @Override
        public void didPrinterPaperNearEmpty() {
            setTextView(R.id.status, "Printer Paper Near Empty.");
        }

        @Override
        public void didPrinterPaperEmpty() {
            setTextView(R.id.status, "Printer Paper Empty.");
        }

        @Override
        public void didPrinterCoverOpen() {
            setTextView(R.id.status, "Printer Cover Open.");
        }

        @Override
        public void didPrinterCoverClose() {
            setTextView(R.id.status, "Printer Cover Close.");
        }

        @Override
        public void didAccessoryConnectSuccess() {
            setTextView(R.id.status, "Accessory Connect.");
        }

        @Override
        public void didAccessoryConnectFailure() {
            setTextView(R.id.status, "Check the device. (Power and Bluetooth pairing)");
        }

        @Override
        public void didAccessoryDisconnect() {
            setTextView(R.id.status, "Accessory Disconnect.");
        }
    };

    /** star print functions */
    public byte[] printFunction(final byte[] header, final byte[] footer,
                                final String content, final int receiptWidth) {
        // Collects command bytes in print order: the optional header image, the rendered content,
        // the optional footer image, then the paper-cut command.
        CommandDataList dataList = new CommandDataList();

        Typeface typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);

        // Text size in pixels; with the monospace face, it sets how many characters fit in
        // receiptWidth before lines wrap.
        final int contentSize = 22;

        Bitmap contentBitmap = createBitmapFromText(content, contentSize, receiptWidth, typeface);

        ISCBBuilder builder = SCBFactory.createBuilder(SCBFactory.Emulation.Star);
        // The content image is sent at receiptWidth, while the header and footer below use their
        // decoded bitmap's own width.
        builder.appendBitmap(contentBitmap, false, receiptWidth);
        List<byte[]> appList = builder.getBuffer();

        if(header != null) {
            // The header bytes must be an image format BitmapFactory can decode; the footer below
            // follows the same rule.
            Bitmap headerBitmap = BitmapFactory.decodeByteArray(header, 0, header.length);
            ISCBBuilder appender = SCBFactory.createBuilder(SCBFactory.Emulation.Star);
            appender.appendBitmap(headerBitmap, false, headerBitmap.getWidth());
            List<byte[]> headerList = appender.getBuffer();
            for(byte[] array:headerList) {
                dataList.add(array);
            }
        }

        for(byte[] array:appList) {
            dataList.add(array);
        }

        if(footer != null) {
            Bitmap footerBitmap = BitmapFactory.decodeByteArray(footer, 0, footer.length);
            ISCBBuilder appender = SCBFactory.createBuilder(SCBFactory.Emulation.Star);
            appender.appendBitmap(footerBitmap, false, footerBitmap.getWidth());
            List<byte[]> footerList = appender.getBuffer();
            for(byte[] array:footerList) {
                dataList.add(array);
            }
        }

// Cut Paper
        dataList.add(27, 100, 3);

        return dataList.getByteArray();
    }

    /**
     * Renders the text with the default black paint onto a white bitmap. StaticLayout breaks lines
     * at each newline and wherever text would exceed printWidth, so the bitmap is printWidth wide
     * and grows taller with each line.
     */
    public static Bitmap createBitmapFromText(String printText, int textSize, int printWidth, Typeface typeface) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);

        paint.getTextBounds(printText, 0, printText.length(), new Rect());

        TextPaint textPaint = new TextPaint(paint);
        android.text.StaticLayout staticLayout = new StaticLayout(printText, textPaint, printWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

        // Create bitmap
        Bitmap bitmap = Bitmap.createBitmap(staticLayout.getWidth(), staticLayout.getHeight(), Bitmap.Config.ARGB_8888);

        // Create canvas
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap starts transparent, so it is filled white before the text is
        // drawn.
        canvas.drawColor(Color.WHITE);

        canvas.translate(0, 0);
        staticLayout.draw(canvas);

        return bitmap;
    }
}
