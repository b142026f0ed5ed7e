package com.obvalix.statusdownloader;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvalix.statusmaster.R;

/**
 * Shows the help text (R.string.help_message, set in the layout) under a toolbar with a back
 * arrow.
 */
public class Help extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView backButton = toolbar.findViewById(R.id.imageViewBack);
        backButton.setOnClickListener(view -> onBackPressed());
    }
}
