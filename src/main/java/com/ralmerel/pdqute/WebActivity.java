/*
 * Shows the privacy policy and records the user's acceptance. On each resume it reads the policy
 * address from the local config store. It downloads a PDF address in the background and renders
 * the bytes in the PDF view. The agree button requires the confirm checkbox to be ticked. It then
 * sends the confirmation to the server in the background and closes the activity on success.
 */
package com.ralmerel.pdqute;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.ralmerel.pdqute.db.DaoConfig;
import com.ralmerel.pdqute.models.Reply;
import com.ralmerel.pdqute.service.AnalyticsService;

public class WebActivity extends AppCompatActivityExt implements OnPageChangeListener, OnLoadCompleteListener,
        OnPageErrorListener {
    private PDFView mPdf;
    private WebView mWeb;

    public WebActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        mPdf = (PDFView) findViewById(R.id.pdf);

        // The server is called only when the confirm checkbox exists and is ticked; otherwise a
        // warning dialog asks the user to confirm.
        findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox confirm = (CheckBox) findViewById(R.id.confirm);
                if (confirm != null && confirm.isChecked())
                    confirm_privacy();
                else
                    Utils.showMessageDialog(WebActivity.this, "Please confirm Privacy Policy", R.string.warning, null);
            }
        });

        AnalyticsService.sendAnalytics(this, this.getClass().getSimpleName(), "");
    }

    /**
     * Returning false from shouldOverrideUrlLoading lets the WebView open every link itself.
     */
    public class myWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);


        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initStyle(R.id.web_root);
        // Only a non-empty address ending in ".pdf" is fetched and shown; any other value leaves
        // the PDF view as the layout defines it. Because this runs in onResume, the file is
        // downloaded again on every resume.
        String privacyUrl = new DaoConfig().getValS("privacy_url", getDb());
        if (mPdf != null && !TextUtils.isEmpty(privacyUrl) && privacyUrl.endsWith(".pdf")) {
            try {
                mPdf.setVisibility(View.VISIBLE);
                loadPdf(privacyUrl);
            } catch (Exception ex) {
                Logger.logError("pdf", ex);
            }
        }
    }

    public void loadPdf(final String url) {
        // The whole file is fetched as a byte array on a background thread, and the result is then
        // handed to the Completion callbacks below.
        Tasks.executeInBackground(this, new BackgroundWork<byte[]>() {
            @Override
            public byte[] doInBackground() throws Exception {
                return PDQuteAppCommon.getApplication(WebActivity.this).getApi().get_binary(url);
            }
        }, new Completion<byte[]>() {
            @Override
            public void onSuccess(Context context, byte[] binaryResult) {
                showProgress(false);
                // An empty download renders nothing. Otherwise the viewer opens at page 0 without
                // annotations, with a scroll handle and spacing 10 between pages, and this
                // activity receives the page-change, load and page-error callbacks.
                if (binaryResult.length > 0)
                    mPdf.fromBytes(binaryResult).defaultPage(0).
                            onPageChange(WebActivity.this).
                            enableAnnotationRendering(false).
                            onLoad(WebActivity.this).
                            scrollHandle(new DefaultScrollHandle(WebActivity.this)).
                            spacing(10).onPageError(WebActivity.this).
                            load();
            }

            @Override
            public void onError(Context context, Exception e) {
                showProgress(false);
                // The exception's message is shown unchanged in a warning dialog, and the activity
                // stays open.
                Utils.showMessageDialog(WebActivity.this, e.getMessage(), R.string.warning, null);
            }
        });
    }

    /**
     * The activity closes only when the server call succeeds; on failure it stays open, so the
     * user can press agree again.
     */
    public void confirm_privacy() {
        Tasks.executeInBackground(this, new BackgroundWork<Reply>() {
            @Override
            public Reply doInBackground() throws Exception {
                return PDQuteAppCommon.getApplication(WebActivity.this).getApi().confirm_privacy();
            }
        }, new Completion<Reply>() {
            @Override
            public void onSuccess(Context context, Reply reply) {
                showProgress(false);
                finish();
            }

            @Override
            public void onError(Context context, Exception e) {
                showProgress(false);
                Utils.showMessageDialog(WebActivity.this, e.getMessage(), R.string.warning, null);
            }
        });
    }

    @Override
    public void onPageChanged(int page, int pageCount) {

    }

    @Override
    public void loadComplete(int nbPages) {

    }

    @Override
    public void onPageError(int page, Throwable t) {
        // A page that fails to render is only logged with its page number.
        Log.e("XXX", "Cannot load page " + page);
    }
}
