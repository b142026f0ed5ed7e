/*
 * Shows a privacy policy page in a WebView, with an animated loading indicator and a reload panel
 * used when there is no network. loadPolicy runs once in onCreate and again on each reload tap. It
 * loads the page only when connected, and its WebViewClient shows the indicator while a page loads
 * and sends mail links to the app's contact helper.
 */
package com.obvalix.statusdownloader;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvalix.statusmaster.R;
import com.bumptech.glide.Glide;

public class PrivacyPolicy extends AppCompatActivity {

    private LinearLayout reloadLayout;
    private WebView webView;
    private ImageView loadingDots;

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy);
        Button reload = findViewById(R.id.buttonReload);
        loadingDots = findViewById(R.id.imageViewLoadingDots);
        reloadLayout = findViewById(R.id.linearLayoutReload);
        webView = findViewById(R.id.webView);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView back = toolbar.findViewById(R.id.imageViewBack);
        back.setOnClickListener(view -> onBackClicked(view));
        loadPolicy();
        reload.setOnClickListener(view -> onReloadClicked(view));
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void onReloadClicked(View v) {
        loadPolicy();
    }

    /**
     * The android.R.id.home menu item is treated like a back press.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The loading dots start afresh on every call; when offline only the reload panel is shown and
     * the dots stay visible. The cache is cleared before each load, so the page is fetched again
     * rather than taken from the cache.
     */
    public void loadPolicy() {
        Glide.with(PrivacyPolicy.this)
                .load(R.drawable.loading_dots_black)
                .into(loadingDots);
        if (MyUtility.isNetworkConnected(PrivacyPolicy.this)) {
            reloadLayout.setVisibility(View.GONE);
            webView.clearCache(true);
            webView.loadUrl("https://app.example/privacy-policy-app");
        } else reloadLayout.setVisibility(View.VISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingDots.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingDots.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from handling the link itself: mail links go to
                // the email contact option, and any other link loads into this same view.
                if (url.startsWith("mailto:")) {
                    MyUtility.openContactOption(PrivacyPolicy.this, "email");
                } else webView.loadUrl(url);
                return true;
            }
        });
    }
}
