/*
 * Shows the app's about screen: it sets the version label from the package info and wires each
 * contact view to MyUtility.openContactOption with its own key ("rate", "more", "site" or
 * "email"). The toolbar back image and the home menu item both go through onBackPressed, which
 * finishes the activity.
 */
package com.obvalix.statusdownloader;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvalix.statusmaster.R;

public class About extends AppCompatActivity
{
    private TextView versionText;

    /**
     * Each contact handler ignores the clicked view and only passes a fixed key string; the four
     * keys are the only difference between them.
     */
    private void rateUs(View view)
    {
        MyUtility.openContactOption(this, "rate");
    }

    private void moreApps(View view)
    {
        MyUtility.openContactOption(this, "more");
    }

    private void openSite(View view)
    {
        MyUtility.openContactOption(this, "site");
    }

    private void openEmail(View view)
    {
        MyUtility.openContactOption(this, "email");
    }

    private void goBack(View view)
    {
        onBackPressed();
    }

    /**
     * Calls finish after the default back handling, so the back image, the home item and the
     * system back key all close this screen the same way.
     */
    @Override public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        Button rateUsButton = findViewById(R.id.buttonRateUs);
        Button moreAppsButton = findViewById(R.id.buttonMoreApps);
        versionText = findViewById(R.id.textViewVersionName);
        TextView siteText = findViewById(R.id.textViewSite);
        TextView emailText = findViewById(R.id.textViewEmailId);

        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView backButton = toolbar.findViewById(R.id.imageViewBack);

        // Must run after versionText is looked up above, since updateVersionName writes into it.
        updateVersionName();

        rateUsButton.setOnClickListener(v -> rateUs(v));

        moreAppsButton.setOnClickListener(v -> moreApps(v));

        siteText.setOnClickListener(v -> openSite(v));

        emailText.setOnClickListener(v -> openEmail(v));

        backButton.setOnClickListener(v -> goBack(v));

    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void updateVersionName()
    {
        PackageInfo myPackageInfo = MyUtility.getPackageInfo(this);
        String name = myPackageInfo.versionName;
        // Prefixes the package's version name with "v", so a versionName of "2.1" shows as "v2.1".
        versionText.setText("v".concat(name));

    }
}
