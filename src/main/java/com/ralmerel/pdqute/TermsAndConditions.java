/*
 * Shows terms and conditions in a WebView that loads the URL stored under the terms_webview config
 * key. When the key is empty or the view is not found, nothing is loaded. myWebClient keeps link
 * navigation inside the same WebView, and onResume reapplies the shared style.
 */
package com.ralmerel.pdqute;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralmerel.pdqute.db.DaoConfig;

public class TermsAndConditions extends AppCompatActivityExt {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_terms_and_conditions);


        WebView tncWebView = (WebView) findViewById(R.id.termsWebView);
        DaoConfig config = new DaoConfig();
        String url = config.getValS("terms_webview", getDb());
        // Both checks guard the load: a missing view or an empty URL leaves the page blank.
        if (tncWebView!=null && !TextUtils.isEmpty(url)){
            tncWebView.setWebViewClient(new myWebClient());
            tncWebView.loadUrl(url);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        initStyle();
    }

    public class myWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true tells the WebView the app handled the
            // navigation, so links open in this view rather than another app.
            view.loadUrl(url);
            return true;
        }
    }

}
