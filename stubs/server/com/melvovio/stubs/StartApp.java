// The app's start command (see README): starts the stand-in servers on loopback, launches
// TCActivity under Robolectric, the app's host here, and prints the texts the screen shows, top to
// bottom, once the splash has routed.
package com.melvovio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.eventsplash.LoadEventFragment;
import com.melvovio.app.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer api = new ApiServer(0);
        AppConfig.apiUrl = api.url();
        PubNubServer pubnub = new PubNubServer(0);
        AppConfig.pubnubOrigin = pubnub.origin();
        TCActivity activity = Robolectric.buildActivity(TCActivity.class).setup().get();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && (activity.getSupportFragmentManager().getFragments().isEmpty()
                || activity.getSupportFragmentManager().getFragments().get(0) instanceof LoadEventFragment) && !activity.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        android.content.Intent next = shadowOf(activity).peekNextStartedActivity();
        System.out.println("=== " + (next != null ? "opened " + next.getComponent().getShortClassName() : "screen") + " ===");
        print(activity.getWindow().getDecorView());
        api.stop();
        pubnub.stop();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
