package com.obvalix.statusdownloader;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvalix.statusmaster.R;

/**
 * Storage permission screen. The button asks through MyUtility.requestStoragePermission while a
 * request can still be shown; once the permission is denied for good it opens the app's system
 * settings instead. The screen finishes back to its opener as soon as the permission is held.
 */
public class GrantPermission extends AppCompatActivity {

    private TextView messageText;
    private Button grantButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grant_permission);

        messageText = findViewById(R.id.textViewMessage);
        grantButton = findViewById(R.id.buttonGrant);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView backButton = toolbar.findViewById(R.id.imageViewBack);

        grantButton.setOnClickListener(this::onGrantClick);
        backButton.setOnClickListener(view -> onBackPressed());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also covers a return from the system settings.
        if (MyUtility.hasStoragePermission(this)) {
            finishActivity();
        } else {
            updateViews();
        }
    }

    /**
     * needsPermissionRationale is true on the first request and after a denial that may still be
     * asked again; false once the user chose not to be asked again.
     */
    private void updateViews() {
        if (MyUtility.needsPermissionRationale(this)) {
            messageText.setText(R.string.grant_permission_message);
            grantButton.setText(R.string.grant_permission_allow);
        } else {
            messageText.setText(R.string.grant_permission_denied);
            grantButton.setText(R.string.grant_permission_open_settings);
        }
    }

    private void onGrantClick(View view) {
        if (MyUtility.needsPermissionRationale(this)) {
            MyUtility.requestStoragePermission(this);
        } else {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        }
    }

    /**
     * Granted stores sp_first_time = "0" and denied stores "1", as MainActivity does for its own
     * permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MyUtility.getPrefs(GrantPermission.this).edit().putString("sp_first_time", "0").apply();
                finishActivity();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                MyUtility.getPrefs(GrantPermission.this).edit().putString("sp_first_time", "1").apply();
                updateViews();
            }
        }
    }

    /**
     * Called by MyUtility.requestStoragePermission when the permission is already held. Returns to
     * the screen that opened this one.
     */
    public void finishActivity() {
        finish();
    }
}
