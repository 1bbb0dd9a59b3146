/*
 * Final payment screen that shows the paid amount to two decimals and offers two actions: confirm,
 * which returns RESULT_OK and closes the screen, or email the receipt. The amount and a JSON
 * receipt dictionary arrive as the extras "amount" and "receipt_dict". Emailing asks for an
 * address in a dialog, posts the parsed dictionary through the API on a background thread, and
 * reports the outcome in a message dialog.
 */
package com.ralmerel.pdqute;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.ralmerel.pdqute.models.Reply;
import com.ralmerel.pdqute.service.AnalyticsService;

import org.json.JSONObject;

public class CompletedPaymentActivity extends AppCompatActivityExt implements View.OnClickListener  {
    private Double mAmount;
    private String receiptDictString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_completed_payment);
        // Default kept when the intent carries no extras; getDouble also yields 0.0 for a missing
        // key.
        mAmount = 0.0;
        if (getIntent()!= null && getIntent().getExtras()!=null ){
            Bundle bundle = getIntent().getExtras();
            if (bundle!=null){
                mAmount = bundle.getDouble("amount");
                // Left null when the extra is missing, and then only parsed if the user asks to
                // email.
                receiptDictString = bundle.getString("receipt_dict");
            }
        }
        setTextView( R.id.amountPaidTextView, Utils.formatCurrencyDecimalPlaces( mAmount, 2 ) );
        setOnClick(R.id.finalScreenConfirmButton,this);
        setOnClick(R.id.emailReceiptButton,this);

        AnalyticsService.sendAnalytics(this, getClass().getSimpleName(), "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume rather than once in onCreate, so the styling is reapplied each time
        // the screen returns to the foreground.
        initStyle();
    }

    private void completePressed() {
        setResult( RESULT_OK );
        finish();
    }
    @Override
    public void onClick(View v) {
            switch (v.getId()) {
                case R.id.finalScreenConfirmButton:
                    completePressed();
                    break;
                case R.id.emailReceiptButton:
                    emailReceiptPressed();
                    break;
            }
    }

    /**
     * The callback emails only when the dialog is confirmed, using the text the user entered.
     */
    private void emailReceiptPressed() {


        Utils.showEmailDialog(this, getResources().getString(R.string.email_receipt_message), R.string.email_receipt_title, new OnDialogQueryResult() {
            @Override
            public boolean OnDialogResult(boolean result, String data) {
                if (result) {
                    CompletedPaymentActivity.this.emailLastReceiptToEmail( data);
                }
                return false;
            }
        });
    }

    /**
     * Parsing the dictionary and sending run in the background. A true status shows success. A
     * false status shows the server message, or nothing if that message is empty. Any exception
     * hides progress and shows its message as a warning.
     */
    private void emailLastReceiptToEmail(final String emailAddress ) {

        showProgress(true);

        Tasks.executeInBackground(this, new BackgroundWork<Reply >() {
            @Override
            public Reply doInBackground() throws Exception {
                PDQuteApi api = PDQuteAppCommon.getApplication( CompletedPaymentActivity.this ).getApi();

                JSONObject jo = new JSONObject(receiptDictString);
                Reply reply = api.email_receipt(emailAddress,jo);
                return reply;

            }
        }, new Completion<Reply>() {

            @Override
            public void onSuccess(Context context, Reply result) {
                showProgress(false);
                if (result.getStatus()) {
                    Utils.showMessageDialog(CompletedPaymentActivity.this, "Email receipt sucessfully sent", R.string.success, null);
                }
                else if (!TextUtils.isEmpty(result.getMessage()) ){
                    Utils.showMessageDialog(CompletedPaymentActivity.this, result.getMessage(), R.string.warning, null);
                }
            }

            @Override
            public void onError(Context context, Exception e) {
                showProgress(false);
                Utils.showMessageDialog(CompletedPaymentActivity.this, e.getMessage(), R.string.warning, null);
            }
        });

    }
}
