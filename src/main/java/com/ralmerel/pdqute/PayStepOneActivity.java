package com.ralmerel.pdqute;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralmerel.pdqute.service.AnalyticsService;

/**
 * First payment step: the amount in pounds. Continue hands it to FinalisePaymentActivity as the
 * double extra "amount"; an empty or zero amount is refused. When the payment completes, this
 * screen returns RESULT_OK to the pay tab; after a failed or cancelled sale it stays for another
 * try.
 */
public class PayStepOneActivity extends AppCompatActivityExt implements View.OnClickListener {

    private static final int DLG_FINALISE = 1003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_step_one);

        setButtonOnClick(R.id.payContinueButton, this);

        AnalyticsService.sendAnalytics(this, getClass().getSimpleName(), "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        initStyle();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.payContinueButton:
                continuePressed();
                break;
        }
    }

    private void continuePressed() {
        double amount = Utils.parseDouble(getEditText(R.id.payAmountField).getText().toString());
        if (amount <= 0) {
            Utils.showMessageDialog(this, R.string.pay_step_one_no_amount, R.string.warning, null);
            return;
        }
        Bundle b = new Bundle();
        b.putDouble("amount", amount);
        startActivityForResult(FinalisePaymentActivity.class, DLG_FINALISE, b);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DLG_FINALISE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
