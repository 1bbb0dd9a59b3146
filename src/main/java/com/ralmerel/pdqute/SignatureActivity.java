/*
 * Captures a finger-drawn signature and hands it back to the calling screen. SignaturePad records
 * each stroke both as a Path for drawing and as line segments. On OK the activity rasterises those
 * segments to a one-byte-per-pixel image, saves it to an internal file and returns its size as
 * extras. An empty pad is refused. When a PIN is required, the result is sent only after the PIN
 * dialog gives a non-empty PIN.
 */
package com.ralmerel.pdqute;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralmerel.pdqute.models.SignatureMono;
import com.ralmerel.pdqute.service.AnalyticsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the customer's signature on the screen. OK writes it to the internal file "sign.bin" as a
 * MONO image, one byte a pixel (1 ink, 0 blank), row by row, and returns RESULT_OK with
 * "signature_w" and "signature_h"; when the extra "req_pin" is set, the operator PIN is asked for
 * first and returned as "pin". Cancel and Back return RESULT_CANCELED.
 */
public class SignatureActivity extends AppCompatActivityExt implements View.OnClickListener {

    /**
     * The caller reads the image back from this name, using signature_w and signature_h to know
     * the row length.
     */
    private static final String SIGNATURE_FILE = "sign.bin";

    private SignaturePad mPad;
    private boolean mRequirePin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        // Read once in onCreate; it decides whether okPressed asks for a PIN first.
        mRequirePin = getIntent().getBooleanExtra("req_pin", false);
        mPad = (SignaturePad) findViewById(R.id.signaturePad);

        setButtonOnClick(R.id.signatureCancelButton, this);
        setButtonOnClick(R.id.signatureClearButton, this);
        setButtonOnClick(R.id.signatureOkButton, this);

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
            case R.id.signatureCancelButton:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.signatureClearButton:
                mPad.clear();
                break;
            case R.id.signatureOkButton:
                okPressed();
                break;
        }
    }

    /**
     * Each branch ends in a dialog or a finished activity, so OK never returns a result without a
     * signature.
     */
    private void okPressed() {
        if (mPad.isEmpty()) {
            Utils.showMessageDialog(this, R.string.signature_empty, R.string.warning, null);
        } else if (mRequirePin) {
            Utils.showPinDialog(this, getString(R.string.signature_pin_message), R.string.enter_pin, new OnDialogQueryResult() {
                @Override
                public boolean OnDialogResult(boolean confirmed, String pin) {
                    // A cancelled dialog leaves the signature on screen; an empty PIN asks again.
                    if (confirmed) {
                        if (TextUtils.isEmpty(pin)) {
                            // Calling okPressed again re-shows the PIN dialog, as long as the pad
                            // is still not empty.
                            okPressed();
                        } else {
                            returnSignature(pin);
                        }
                    }
                    // Returns false in every case here.
                    return false;
                }
            });
        } else {
            returnSignature(null);
        }
    }

    private void returnSignature(String pin) {
        SignatureMono signature = mPad.getSignatureMono();
        // The file is written before finishing, so the caller can read it when it handles
        // RESULT_OK.
        Utils.saveFileInternal(this, signature.mData, SIGNATURE_FILE);

        Intent data = new Intent();
        data.putExtra("signature_w", signature.mW);
        data.putExtra("signature_h", signature.mH);
        if (pin != null) {
            data.putExtra("pin", pin);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * A white pad drawn on with the finger. The strokes are kept as line segments, so the MONO
     * image is made from them at the pad's size without reading the screen back.
     */
    public static class SignaturePad extends View {

        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        /**
         * Each entry is {x0, y0, x1, y1} in view pixels. This list, not mPath, decides isEmpty and
         * the image.
         */
        private final List<float[]> mSegments = new ArrayList<>();
        /**
         * The end of the last recorded point; lineTo starts the next segment here.
         */
        private float mLastX;
        private float mLastY;

        public SignaturePad(Context context, AttributeSet attrs) {
            super(context, attrs);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            // About 3 dp wide on any screen. getSignatureMono uses half of this as the stamp
            // radius so the image matches what is drawn.
            mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Only moves the pen and adds no segment. The common code below sets mLast to
                    // this point, so the first segment starts at the touch.
                    mPath.moveTo(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // Batched points between events are drawn in order, so fast strokes keep their
                    // curve instead of becoming one straight chord.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    // On ACTION_UP of a tap without movement, this adds a zero-length segment, so
                    // a dot counts as ink and isEmpty becomes false.
                    lineTo(x, y);
                    break;
                default:
                    // Other actions draw nothing and skip the redraw, but the event is still
                    // consumed.
                    return true;
            }
            mLastX = x;
            mLastY = y;
            invalidate();
            return true;
        }

        /**
         * Keeps the visible path and the segment list in step, one segment per point.
         */
        private void lineTo(float x, float y) {
            mPath.lineTo(x, y);
            mSegments.add(new float[]{mLastX, mLastY, x, y});
            mLastX = x;
            mLastY = y;
        }

        public boolean isEmpty() {
            return mSegments.isEmpty();
        }

        /**
         * mLastX and mLastY are left as they are; the next ACTION_DOWN resets them before any
         * segment is added.
         */
        public void clear() {
            mPath.reset();
            mSegments.clear();
            invalidate();
        }

        /**
         * The strokes as a MONO image of the pad's size, each segment drawn with the pen's width.
         */
        public SignatureMono getSignatureMono() {
            SignatureMono signature = new SignatureMono();
            signature.mW = getWidth();
            signature.mH = getHeight();
            // Row-major, one byte per pixel; index y * W + x. A pad of zero size gives an empty
            // array.
            signature.mData = new byte[signature.mW * signature.mH];
            // Example: at density 2 the stroke is 6 px wide, so the radius is 3 and each sample
            // stamps a 7 × 7 square.
            int radius = Math.max(1, Math.round(mPaint.getStrokeWidth() / 2));
            for (float[] s : mSegments) {
                // Takes one more step than the larger axis distance, so samples are at most 1 px
                // apart. Example: (0,0) to (10,4) gives 11 steps, or 12 centres from i = 0 to 11.
                int steps = (int) Math.max(Math.abs(s[2] - s[0]), Math.abs(s[3] - s[1])) + 1;
                for (int i = 0; i <= steps; i++) {
                    int cx = Math.round(s[0] + (s[2] - s[0]) * i / steps);
                    int cy = Math.round(s[1] + (s[3] - s[1]) * i / steps);
                    // Clamps the stamp to the image bounds, so strokes at the pad's edge or beyond
                    // it never index outside the array.
                    for (int y = Math.max(0, cy - radius); y <= Math.min(signature.mH - 1, cy + radius); y++) {
                        for (int x = Math.max(0, cx - radius); x <= Math.min(signature.mW - 1, cx + radius); x++) {
                            signature.mData[y * signature.mW + x] = 1;
                        }
                    }
                }
            }
            return signature;
        }
    }
}
