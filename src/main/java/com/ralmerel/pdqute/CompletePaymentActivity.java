/*
 * Shows the amount of a finished payment and lets the user email the receipt, reprint it, or close
 * the screen with RESULT_OK. Intent extras supply the amount, a JSON receipt dictionary that is
 * posted to the API for emailing, and a plain receipt text that is printed. Printing goes one of
 * two ways. When usesTaximeter() is true, the text goes to a bound HaleService. Otherwise the text
 * is rendered to a bitmap, framed by cached header and footer images, and sent as Star printer
 * commands to the port stored in PrinterSetting. The service binding and broadcast receiver are
 * set up in onResume and removed in onPause, so haleService can only be non-null while the
 * activity is resumed.
 */
package com.ralmerel.pdqute;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.ralmerel.pdqute.db.DaoConfig;
import com.ralmerel.pdqute.models.Reply;
import com.ralmerel.pdqute.service.AnalyticsService;
import com.ralmerel.pdqute.service.HaleService;
import com.starmicronics.starioextension.commandbuilder.ISCBBuilder;
import com.starmicronics.starioextension.commandbuilder.SCBFactory;

import java.util.List;

import org.json.JSONObject;

public class CompletePaymentActivity extends AppCompatActivityExt implements View.OnClickListener {
    public static final String ARG_TRANSACTION_RESULT = "arg_trans_result";
    public static final String ARG_AMOUNT = "arg_amount";
    public static final String ARG_EMAIL = "arg_email";

    public static final String ARG_RECEIPT = "arg_receipt";
    public static final String ARG_RECEIPT_DICT = "arg_receipt_dict";
    public static final String ARG_RECEIPT_FULL_STRING = "arg_receipt_full_string";
    /**
     * Stays 0.0 when ARG_AMOUNT is absent, so the screen then shows a zero amount.
     */
    public Double mAmount=0.0;
    public String mEmail;

    public Handler mHandler;
    /**
     * Parsed into a JSONObject only when an email is sent; a parse failure ends in the error
     * callback as a warning dialog.
     */
    private String receiptDictString;
    /**
     * Plain receipt text that the reprint button passes to printReceipt.
     */
    private String receiptString;
    private EditText emailTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_payment);
        mHandler = new Handler();
        // Each containsKey check keeps the field default when that extra is missing.
        if (getIntent()!= null && getIntent().getExtras()!=null ){
            Bundle bundle = getIntent().getExtras();
            if (bundle!=null){
                if (bundle.containsKey(ARG_AMOUNT)){
                    mAmount = bundle.getDouble(ARG_AMOUNT);
                }

                if (bundle.containsKey(ARG_EMAIL)){
                    mEmail = bundle.getString(ARG_EMAIL);
                }

                if (bundle.containsKey(ARG_RECEIPT_DICT)){
                    receiptDictString = bundle.getString(ARG_RECEIPT_DICT);
                }
                if (bundle.containsKey(ARG_RECEIPT_FULL_STRING)){
                    receiptString = bundle.getString(ARG_RECEIPT_FULL_STRING);
                }
            }
        }
        setTextView( R.id.amount, Utils.formatCurrency( mAmount ) );

        emailTextView = (EditText)findViewById(R.id.emailField);

        setOnClick(R.id.send_email,this);
        setOnClick(R.id.cont,this);
        setOnClick(R.id.reprintButton,this);

        initStyle();

        AnalyticsService.sendAnalytics(this, getClass().getSimpleName(), "");
    }

    /**
     * Runs after `delay` milliseconds on the activity's Handler (onResume passes 250). Setting
     * SOFT_INPUT_STATE_HIDDEN keeps the keyboard hidden when the window regains focus.
     * hideSoftInputFromWindow dismisses any keyboard already shown. Exceptions are logged, because
     * nothing above a posted Runnable could catch them.
     */
    public void hideKb( long delay ) {
        mHandler.postDelayed( new Runnable() {
            @Override
            public void run() {
                try {
                    //hide kb
                    View view = CompletePaymentActivity.this.getWindow().getDecorView().getRootView();
                    if (view != null) {
                        CompletePaymentActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        InputMethodManager imm = (InputMethodManager) CompletePaymentActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    Logger.logError("hide kb",e);
                }

            }
        }, delay );
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Registers for "bt_device_event" broadcasts and binds HaleService. BIND_AUTO_CREATE
        // starts the service if needed, and haleService is filled in later, asynchronously, by
        // haleServiceConnection.
        if (usesTaximeter()){
            IntentFilter filter = new IntentFilter();
            filter.addAction("bt_device_event");
            LocalBroadcastManager.getInstance(this).registerReceiver(haleServiceReceiver, filter);
            Intent intent = new Intent(this, HaleService.class);
            bindService(intent, haleServiceConnection, Context.BIND_AUTO_CREATE);
        }
        hideKb( 250 );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Uses the same condition as onResume so that each bind and register made there is undone
        // here.
        if (usesTaximeter()){
            unbindService(haleServiceConnection);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(haleServiceReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_email:
                // Emails the receipt to whatever text is in the email field; no address check is
                // made at this point.
                emailLastReceiptToEmail(emailTextView.getText().toString());
                break;
            case R.id.cont:
                // RESULT_OK tells the calling activity that the payment flow finished.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.reprintButton:
                // Reprints the text received as ARG_RECEIPT_FULL_STRING.
                printReceipt(receiptString);
                break;
        }
    }

    /**
     * Asks for an address in a dialog and, only when the dialog is confirmed, emails the receipt
     * to the entered text.
     */
    private void emailReceiptPressed() {


        Utils.showEmailDialog(this, getResources().getString(R.string.email_receipt_message), R.string.email_receipt_title, new OnDialogQueryResult() {
            @Override
            public boolean OnDialogResult(boolean result, String data) {
                if (result) {
                    CompletePaymentActivity.this.emailLastReceiptToEmail( data);
                }
                return false;
            }
        });
    }

    /**
     * Shows progress, then on a background thread parses receiptDictString and calls
     * api.email_receipt. A true status shows a success dialog. A false status shows the server
     * message as a warning, or shows nothing if that message is empty. Any exception, from JSON
     * parsing or from the network, hides progress and shows its message.
     */
    private void emailLastReceiptToEmail(final String emailAddress ) {

        showProgress(true);

        Tasks.executeInBackground(this, new BackgroundWork<Reply >() {
            @Override
            public Reply doInBackground() throws Exception {
                PDQuteApi api = PDQuteAppCommon.getApplication( CompletePaymentActivity.this ).getApi();

                JSONObject jo = new JSONObject(receiptDictString);
                Reply reply = api.email_receipt(emailAddress,jo);
                return reply;

            }
        }, new Completion<Reply>() {

            @Override
            public void onSuccess(Context context, Reply result) {
                showProgress(false);
                if (result.getStatus()) {
                    Utils.showMessageDialog(CompletePaymentActivity.this, "Email receipt sucessfully sent", R.string.success, null);
                }
                else if (!TextUtils.isEmpty(result.getMessage()) ){
                    Utils.showMessageDialog(CompletePaymentActivity.this, result.getMessage(), R.string.warning, null);
                }
            }

            @Override
            public void onError(Context context, Exception e) {
                showProgress(false);
                Utils.showMessageDialog(CompletePaymentActivity.this, e.getMessage(), R.string.warning, null);
            }
        });

    }



    /**
     * On the taximeter path the raw text is handed to HaleService, and nothing is printed if the
     * service has not connected yet. Otherwise the header and footer images are loaded off the UI
     * thread, and a second task then builds and sends the printer commands.
     */
    private void printReceipt(String receiptOutput  ) {
        if (usesTaximeter()){
            if (haleService != null) {
                haleService.print(receiptOutput);
            }
        }
        else{
            final String receiptString=receiptOutput.toString();
            Tasks.executeInBackground(this, new BackgroundWork<byte[][]>() {
                @Override
                public byte[][] doInBackground() throws Exception {
                    // getImages calls its callback synchronously before it returns, so both slots
                    // are filled by the time the array is returned. Either slot may hold null when
                    // that image is unavailable, and printFunction then skips it.
                    final byte[][] images = new byte[2][];
                    getImages( new OnImagesResult() {
                        @Override
                        public void onImagesResult(boolean result,byte[] header,byte[] footer) {
                            images[0] = header;
                            images[1] = footer;
                        }
                    });
                    return images;
                }
            }, new Completion<byte[][]>() {
                @Override
                public void onSuccess(Context context, byte[][] images) {
                    // The completion runs on the UI thread, so sendToPrinter starts its own
                    // background task for the printer I/O.
                    sendToPrinter(images[0],images[1],receiptString);
                }

                @Override
                public void onError(Context context, Exception e) {
                    Logger.logError("receipt images",e);
                    Utils.showMessageDialog(CompletePaymentActivity.this, e.getMessage(), R.string.warning, null);
                }
            });
        }
    }

    /**
     * Builds the command bytes for a 384-dot-wide body and sends them through Communication with a
     * 10000 timeout value. An empty command buffer is reported as ErrorUnknown and goes through
     * the same warning path as any other failed Result. Progress is hidden in both callbacks.
     */
    public void sendToPrinter (final byte[] header,final byte[] footer,final String receiptString) {

        showProgress(true);
        Tasks.executeInBackground(this, new BackgroundWork<Communication.Result >() {
                    @Override
                    public Communication.Result doInBackground() throws Exception {
                        byte[] commandToSendToPrinter = printFunction(header,footer,receiptString,384);

                        PrinterSetting mSetting;

                        if( commandToSendToPrinter != null && commandToSendToPrinter.length > 0 ){
                            mSetting = new PrinterSetting(CompletePaymentActivity.this);
                            // Port name and printer type are read from a fresh PrinterSetting on
                            // every print, so a change in the settings applies to the next print.
                            Communication.Result result = Communication.sendCommands(commandToSendToPrinter, mSetting.getPortName(), mSetting.getPrinterType(), 10000, CompletePaymentActivity.this);
                            return result;
                        }
                        else {
                            return Communication.Result.ErrorUnknown;
                        }

                    }
                }, new Completion<Communication.Result>() {

                     @Override
                     public void onSuccess(Context context, Communication.Result result) {
                         showProgress(false);
                         // Only Success stays silent; any other Result shows its name in the
                         // warning text.
                         switch (result) {
                             case Success:
                                 break;
                             default:
                                 Utils.showMessageDialog(CompletePaymentActivity.this, "Receipt could not be printed: " + result, R.string.warning, null);
                                 break;
                         }
                     }


                    @Override
                    public void onError(Context context, Exception e) {
                        showProgress(false);
                        Logger.logError("print receipt",e);
                        Utils.showMessageDialog(CompletePaymentActivity.this, e.getMessage(), R.string.warning, null);
                    }
                });
    }


    /**
     * Concatenates Star-emulation raster commands in a fixed order: header image, receipt text,
     * footer image, then one trailing command. The text is drawn in 22-pixel monospace and wrapped
     * to `width`. The header and footer are appended at their own decoded width and are not scaled
     * to `width`.
     */
    public  byte[] printFunction(byte[] header,byte[] footer, String text, int width) {

        final CommandDataList commandDataList=new CommandDataList();


        int textSize = 22;
        Typeface typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);


        Bitmap myBitmap = createBitmapFromText(text, textSize, width, typeface);

        ISCBBuilder builder = SCBFactory.createBuilder(SCBFactory.Emulation.Star);
        builder.appendBitmap(myBitmap, false, width);

        List<byte[]> myPrintableBitmap = builder.getBuffer();

        // A null header means no header image, and the buffer then starts with the receipt body.
        if (header!=null) {
            // Get the Bitmap from data buffer
            Bitmap bm = BitmapFactory.decodeByteArray(header, 0, header.length);

            ISCBBuilder hdrBuilder = SCBFactory.createBuilder(SCBFactory.Emulation.Star);
            hdrBuilder.appendBitmap(bm, false, bm.getWidth());
            List<byte[]> myPrintableHdrBitmap = hdrBuilder.getBuffer();
            // Transfer the printable List<byte[]> to the master buffer
            for (int i = 0; i < myPrintableHdrBitmap.size(); i++) {
                commandDataList.add(myPrintableHdrBitmap.get(i));
            }
        }


        // Transfer the printable List<byte[]> to the master buffer
        for (int i = 0; i < myPrintableBitmap.size(); i++) {
            commandDataList.add( myPrintableBitmap.get(i));
        }

        // Handled the same way as the header, but added after the body so the footer prints below
        // the text.
        if (footer!=null) {
            // Get the Bitmap from data buffer
            Bitmap bm = BitmapFactory.decodeByteArray(footer, 0, footer.length);

            ISCBBuilder hdrBuilder = SCBFactory.createBuilder(SCBFactory.Emulation.Star);
            hdrBuilder.appendBitmap(bm, false, bm.getWidth());
            List<byte[]> myPrintableHdrBitmap = hdrBuilder.getBuffer();
            // Transfer the printable List<byte[]> to the master buffer
            for (int i = 0; i < myPrintableHdrBitmap.size(); i++) {
                commandDataList.add(myPrintableHdrBitmap.get(i));
            }
        }


        // Append a closing printer command to the master buffer
        commandDataList.add(0x1b, 0x64, 0x03);

        // Flattens all added chunks into one array, in the order they were added.
        return  commandDataList.getByteArray();
    }

    /**
     * StaticLayout wraps the text at printWidth with a line-spacing multiplier of 1 and no extra
     * spacing. The bitmap is therefore exactly printWidth wide (384 for receipts) and as tall as
     * all the wrapped lines. The text is drawn from the top-left corner.
     */
    public static Bitmap createBitmapFromText(String printText, int textSize, int printWidth, Typeface typeface) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);

        Rect bounds = new Rect();
        paint.getTextBounds(printText, 0, printText.length(), bounds);

        int width = printWidth;

        TextPaint textPaint = new TextPaint(paint);
        android.text.StaticLayout staticLayout = new StaticLayout(printText, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

        // Create bitmap
        Bitmap bitmap = Bitmap.createBitmap(staticLayout.getWidth(), staticLayout.getHeight(), Bitmap.Config.ARGB_8888);

        // Create canvas
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap starts fully transparent, so the background is filled white
        // before the text is drawn onto it.
        canvas.drawColor(Color.WHITE);
        canvas.translate(0, 0);
        staticLayout.draw(canvas);

        return bitmap;
    }
    /**
     * Handles the header and the footer the same way. If the internal file "header_img" or
     * "footer_img" exists, the image is loaded from that file. Otherwise the image key is read
     * from DaoConfig, the image is downloaded with api.get_binary, and it is saved so that later
     * prints use the saved copy. An empty key or a failed download leaves that image null and
     * saves nothing, so the next call tries again. The network I/O runs on the caller's thread.
     * The callback's flag is true only when both images are present.
     */
    public void getImages( final OnImagesResult presult ) {
        PDQuteApi api = PDQuteAppCommon.getApplication(this).getApi();
        DaoConfig config = new DaoConfig();
        String image_key;
        byte[] header_img=null;
        if (!Utils.checkFileInternal(this,"header_img")) {
             image_key = config.getValS("receipt_template_receipt_header_image", getDb());
            if (!TextUtils.isEmpty(image_key)) {

                try {
                    header_img = api.get_binary(getApi().getImageUrl(image_key));
                    Utils.saveFileInternal(this, header_img, "header_img");
                } catch (Exception e) {
                    Logger.logError("header image",e);
                }
            }
        }
        else{
            header_img=Utils.loadFileInternal(this,"header_img");
        }
        byte[] footer_img=null;
        if (!Utils.checkFileInternal(this,"footer_img")) {
            image_key = config.getValS("receipt_template_receipt_footer_image", getDb());
            if (!TextUtils.isEmpty(image_key)) {

                try {
                    footer_img = api.get_binary(getApi().getImageUrl(image_key));
                    Utils.saveFileInternal(this, footer_img, "footer_img");
                } catch (Exception e) {
                    Logger.logError("footer image",e);
                }
            }
        }
        else{
            footer_img=Utils.loadFileInternal(this,"footer_img");
        }
        if (presult!=null){
            presult.onImagesResult( header_img != null && footer_img != null, header_img,footer_img );
        }
    }







    /**
     * Set by onServiceConnected and cleared on disconnect; it stays null between binding and
     * connection.
     */
    private HaleService haleService;
    private final ServiceConnection haleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            haleService = ((HaleService.HaleServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            haleService = null;
        }
    };

    /**
     * Acts only on the "bt_device_event" action registered in onResume. The event type is read
     * from the extras under the service's event-type key.
     */
    private BroadcastReceiver haleServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            switch (action) {
                case "bt_device_event":
                    Bundle extras = receivedIntent.getExtras();
                    if (extras != null) {
                        String eventType = extras.getString("com.ralmerel.pdqute.service.event.type");

                        switch (eventType) {
                            case "print":
                                 break;
                            default:
                                break;
                        }
                    }
            }
        }
    };

}
