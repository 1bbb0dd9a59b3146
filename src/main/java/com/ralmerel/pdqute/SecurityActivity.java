/*
 * Shows a single fixed web page in an embedded WebView and keeps any links followed from it inside
 * that view. The shared styling is reapplied on each resume.
 */
package com.ralmerel.pdqute;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SecurityActivity extends AppCompatActivityExt {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security);

        WebView securityWebView = (WebView)findViewById(R.id.securityWebView);
        if(securityWebView != null) {
            securityWebView.setWebViewClient(new myWebClient());
            securityWebView.loadUrl("https://www.payments.example");
        }
    }

    public class myWebClient extends WebViewClient
    {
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

            // Loading the URL in the same view and returning true keeps the system from opening
            // the link in another app.
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        this.initStyle();
    }
}
