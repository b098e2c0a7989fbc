// Stand-in for the platform's sign-in screen (a sign-in service is not rebuilt here): the user id
// typed in is stored as the signed-in user through EventSettings, and the screen returns RESULT_OK;
// asked to restart, it starts the app again from the top.
package com.melvovio.app.modules.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.settings.EventSettings;

public class Login extends Activity {

    public static Intent newIntent(Activity activity) {
        return new Intent(activity, Login.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getBooleanExtra("passwordRecovery", false) ? "Password recovery" : "Sign in");
        EditText userId = new EditText(this);
        userId.setHint("User id");
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> {
            if (getIntent().getBooleanExtra("deleteAllEventData", false)) {
                MelvovioDatabase.clearTableWhere(null, null);
            }
            EventSettings.setUserId(this, userId.getText().toString());
            setResult(RESULT_OK, new Intent().putExtra("eventid", getIntent().getStringExtra("eventid")));
            if (getIntent().getBooleanExtra("restart", false)) {
                startActivity(new Intent(this, TCActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(userId);
        layout.addView(signIn);
        setContentView(layout);
    }
}
