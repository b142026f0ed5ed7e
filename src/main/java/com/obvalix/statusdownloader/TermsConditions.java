/*
 * Shows the terms page in a WebView when the network is up, and a reload panel otherwise; the
 * reload button calls loadTerms again. Animated loading dots follow the page load through the
 * WebViewClient. mailto links open MyUtility's email contact option instead of loading.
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

public class TermsConditions extends AppCompatActivity {
    private WebView webView;
    private ImageView loadingDots;
    private LinearLayout reloadLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_conditions);

        ImageView imageViewBack;
        Button buttonReload;

        buttonReload = findViewById(R.id.buttonReload);
        loadingDots = findViewById(R.id.imageViewLoadingDots);
        reloadLayout = findViewById(R.id.linearLayoutReload);
        webView = findViewById(R.id.webView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        imageViewBack = toolbar.findViewById(R.id.imageViewBack);

        imageViewBack.setOnClickListener(view -> onBackClicked(view));

        loadTerms();

        buttonReload.setOnClickListener(v -> onReloadClicked(v));
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }

    private void onReloadClicked(View view) {
        loadTerms();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow behaves the same as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void loadTerms()
    {
        Glide.with(TermsConditions.this).load(R.drawable.loading_dots_black).into(loadingDots);

        if(MyUtility.isNetworkConnected(TermsConditions.this))
        {
            reloadLayout.setVisibility(View.GONE);
            // The cache is cleared on each load, so every visit fetches the page again.
            webView.clearCache(true);
            webView.loadUrl("https://www.app-site.example/terms-and-conditions-app");
        }
        else
            reloadLayout.setVisibility(View.VISIBLE);

        // A new client is attached on every call and replaces the previous one; when offline it is
        // still attached, ready for the next load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingDots.setVisibility(View.GONE); // hide when page finishes loading
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingDots.setVisibility(View.VISIBLE); // show when page is loading
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for every link stops the WebView from handling it itself, so
                // links other than mailto are loaded explicitly in this same view.
                if (url.startsWith("mailto:")) {
                    MyUtility.openContactOption(TermsConditions.this, "email");
                } else {
                    // Open other links inside WebView
                    webView.loadUrl(url);
                }
                return true;
            }
        });
    }
}
