// Stand-in for the platform's account activation screen (a sign-in service is not rebuilt here):
// the user id typed in is stored as the signed-in user through EventSettings, and the app starts
// again.
package com.melvovio.app.modules.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.settings.EventSettings;

public class ActivateAccountActivity extends Activity {

    public static Intent newIntent(Activity activity, String eventId, boolean homeButton, boolean passwordRecovery, boolean restart) {
        return new Intent(activity, ActivateAccountActivity.class)
                .putExtra("eventid", eventId)
                .putExtra("homebutton", homeButton)
                .putExtra("passwordRecovery", passwordRecovery)
                .putExtra("restart", restart);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getBooleanExtra("passwordRecovery", false) ? "Activate account and set password" : "Activate account");
        EditText userId = new EditText(this);
        userId.setHint("User id");
        Button activate = new Button(this);
        activate.setText("Activate");
        activate.setOnClickListener(v -> {
            EventSettings.setUserId(this, userId.getText().toString());
            startActivity(new Intent(this, TCActivity.class));
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(userId);
        layout.addView(activate);
        setContentView(layout);
    }
}
