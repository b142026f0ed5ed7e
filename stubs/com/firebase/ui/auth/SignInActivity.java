// Stand-in for the FirebaseUI Auth sign-in flow: a name field, an e-mail field and a button that signs the user in
// (com.google.firebase.auth.FirebaseAuth stand-in) and returns RESULT_OK.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText name = new EditText(this);
        name.setHint("Name");
        EditText email = new EditText(this);
        email.setHint("E-mail");
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        layout.addView(name);
        layout.addView(email);
        layout.addView(signIn);
        setContentView(layout);

        signIn.setOnClickListener(v -> {
            FirebaseAuth.getInstance().signIn(name.getText().toString(), email.getText().toString());
            setResult(RESULT_OK);
            finish();
        });
    }
}
