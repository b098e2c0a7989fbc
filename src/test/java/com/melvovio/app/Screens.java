package com.melvovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.stubs.ApiServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/** Test helpers: the screen a TCActivity shows, and waiting for the app's background work. */
public class Screens {

    /**
     * A @Rule: the API stand-in (server) on a free loopback port around each test, the app pointed
     * at it; before() starts a new one.
     */
    public static class Api extends ExternalResource {

        public ApiServer server;

        @Override
        public void before() throws Exception {
            // Port 0 lets the server take any free port, so the app is given the url it reports
            // rather than a fixed one.
            server = new ApiServer(0);
            // Set before the test builds any activity, so the app's start reaches this test's
            // server.
            AppConfig.apiUrl = server.url();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    public static Fragment screen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Takes the screen's view down and builds it again, as a return from the back stack does. */
    public static void rebuildView(FragmentActivity activity) {
        Fragment shown = screen(activity);
        // Detaching and then attaching, each committed at once, destroys the view and builds it
        // again on the same fragment instance.
        activity.getSupportFragmentManager().beginTransaction().detach(shown).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(shown).commitNow();
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first runs the work posted to the main thread, such as background results, so
            // the condition sees it.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after a failed check, so a condition that holds late
            // still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Robolectric gives each test a new application, but the app keeps its databases and its
     * localization cache in static fields. This drops them, so the next start (TCApplication.onCreate)
     * opens the new application's own files: call it in @BeforeClass and @After.
     */
    public static void resetSingletons() throws Exception {
        String[][] fields = {
                {"com.melvovio.app.utils.database.MelvovioDatabase", "instance"},
                {"com.melvovio.app.utils.database.MelvovioDatabase", "database"},
                {"com.melvovio.app.utils.localization.LocalizationDatabase", "instance"},
                {"com.melvovio.app.utils.localization.LocalizationManager", "cache"},
                {"com.melvovio.app.utils.localization.LocalizationLoader", "cache"},
        };
        for (String[] name : fields) {
            Field field = Class.forName(name[0]).getDeclaredField(name[1]);
            field.setAccessible(true);
            // The target is null because the fields are static.
            field.set(null, null);
        }
    }

    /** FileProvider keeps, in a static cache, the roots it made from an earlier test's folders. */
    public static void clearFileRoots() throws Exception {
        // getDeclaredField throws NoSuchFieldException if FileProvider has no field of this name.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }
}
