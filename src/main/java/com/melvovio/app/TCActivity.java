package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.modules.eventsplash.LoadEventFragment;
import com.melvovio.app.utils.AppConfig;

/**
 * Hosts one screen: the fragment class named by the extra clazz, with the extras as its
 * arguments; started bare, the splash of the configured event.
 */
public class TCActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tc);
        setSupportActionBar(findViewById(R.id.toolbar));
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        // Only on a first start. After a recreation the fragment manager restores the screen
        // itself, and adding it again would put a second screen in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, createScreen()).commit();
        }
    }

    private Fragment createScreen() {
        String clazz = getIntent().getStringExtra("clazz");
        // This is a copy, so putting eventid does not change the intent's extras. Without extras
        // the arguments start empty.
        Bundle arguments = getIntent().getExtras() == null ? new Bundle() : new Bundle(getIntent().getExtras());
        Fragment screen;
        // The test is on the key, so a clazz extra holding null still takes the else branch.
        if (!getIntent().hasExtra("clazz")) {
            screen = new LoadEventFragment();
            arguments.putString("eventid", AppConfig.eventId);
        } else {
            try {
                // The class needs a public no-argument constructor. A missing class, a null name,
                // a throwing constructor or a class that is no Fragment all fall back to
                // ModuleScreen.
                screen = (Fragment) Class.forName(clazz).newInstance();
            } catch (Exception e) {
                screen = new ModuleScreen();
            }
        }
        screen.setArguments(arguments);
        return screen;
    }

    /** Permissions asked for on the activity are the screen's: it gets their results. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.container);
        if (screen != null) {
            // The code is passed on unchanged, so the screen matches it against its own codes,
            // such as 80 in AttendeeBaseFragment.
            screen.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A result of an activity started by this activity goes to the screen; results of the
     * screen's own requests (an index in the upper bits) reach it through super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.container);
        // Codes below 65536 came from this activity, for example 5 >> 16 is 0. Fragment-started
        // codes carry an index above bit 16, for example 0x10005 >> 16 is 1; these are left to
        // super.
        if (requestCode >> 16 == 0 && screen != null) {
            screen.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.container);
        // A screen that is no BaseFragment, such as ModuleScreen, always gets the default back
        // handling.
        if (!(screen instanceof BaseFragment) || !((BaseFragment) screen).goBack()) {
            super.onBackPressed();
        }
    }

    /**
     * The plain screen of a module that is not part of this build: its title and the extras it
     * was opened with.
     */
    public static class ModuleScreen extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            StringBuilder text = new StringBuilder();
            // The arguments are set by createScreen, so they are never null here. clazz and title
            // describe the screen, not its data, so they are not listed.
            for (String key : getArguments().keySet()) {
                if (!key.equals("clazz") && !key.equals("title")) {
                    text.append(key).append(": ").append(getArguments().get(key)).append('\n');
                }
            }
            TextView view = new TextView(getContext());
            // The padding is in pixels, not dp.
            view.setPadding(32, 32, 32, 32);
            // trim drops the final newline. With no other extras the text is empty.
            view.setText(text.toString().trim());
            return view;
        }
    }
}
