/*
 * Lets the signed-in user change their display name. onCreate fills the name field and the email
 * label from the current Firebase user. onSaveClick writes the typed name to that user's profile,
 * and only after that task completes does updateUser post the name and the user's details to the
 * server. A successful response reloads the MyProfile screen and closes this one; a network error
 * only shows a toast and leaves the screen open. The user field set in onCreate is reused by both
 * the save step and the request parameters.
 */
package com.obvalix.statusdownloader;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.obvalix.statusmaster.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Profile edit screen, opened from MyProfile. Shows the signed-in user's name and email; Save
 * stores the new name on the Firebase user and sends it with the "updateUser" type (the same
 * parameters as MainActivity.syncUser), then reloads MyProfile and returns to it.
 */
public class EditProfile extends AppCompatActivity {

    private EditText nameEdit;
    /**
     * Read once in onCreate, then used again by onSaveClick and by getParams when the request body
     * is built.
     */
    private FirebaseUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile);

        // MyProfile is reached only while signed in.
        user = FirebaseAuth.getInstance().getCurrentUser();

        nameEdit = findViewById(R.id.editTextName);
        TextView emailText = findViewById(R.id.textViewEmailId);
        Button saveButton = findViewById(R.id.buttonSave);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView backButton = toolbar.findViewById(R.id.imageViewBack);

        nameEdit.setText(user.getDisplayName());
        emailText.setText(user.getEmail());

        saveButton.setOnClickListener(this::onSaveClick);
        backButton.setOnClickListener(view -> onBackPressed());
    }

    private void onSaveClick(View view) {
        String name = nameEdit.getText().toString();
        UserProfileChangeRequest request = new UserProfileChangeRequest.Builder().setDisplayName(name).build();
        // A complete listener runs whether the profile update succeeded or failed, so the server
        // request is sent in either case.
        user.updateProfile(request).addOnCompleteListener(task -> updateUser(name));
    }

    private void updateUser(String name) {
        // The response body is handed to onUserUpdated, which does not read it, so any successful
        // reply counts as saved.
        StringRequest request = new StringRequest(Request.Method.POST, "https://www.sample-app.example/fetchdata",
                response -> onUserUpdated(response), error -> onUpdateError(error)) {
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("type", "updateUser");
                // A missing preference falls back to "", so an unset token is sent as an empty
                // field.
                params.put("token", "" + MyUtility.getPrefs(EditProfile.this).getString("sp_firebase_token", ""));
                params.put("version", "" + MyUtility.getPackageInfo(EditProfile.this).versionName);
                params.put("name", "" + name);
                // Prefixing with "" turns a null email into the literal text "null" rather than
                // throwing.
                params.put("email", "" + user.getEmail());
                params.put("language", "" + MyUtility.getPrefs(EditProfile.this).getString("sp_language", ""));
                params.put("os", "" + Build.VERSION.RELEASE);
                return params;
            }

            @Override
            public Map getHeaders() {
                HashMap headers = new HashMap();
                // Matches the form encoding Volley uses for the body it builds from getParams.
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return headers;
            }
        };

        // Each save builds a new request queue rather than reusing one.
        Volley.newRequestQueue(this).add(request);
    }

    /**
     * MyProfile's reload runs selectUser again, so its header shows the new name.
     */
    private void onUserUpdated(String response) {
        ((MyProfile) MyProfile.getProfileRef().get()).reload();
        // Closing this screen returns the user to MyProfile, which was reloaded just above.
        finish();
    }

    private void onUpdateError(VolleyError error) {
        // The error is not inspected; every failure shows the same toast, and the screen stays
        // open so Save can be pressed again.
        Toast.makeText(this, R.string.check_connections, Toast.LENGTH_SHORT).show();
    }
}
