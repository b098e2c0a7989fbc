/*
 * Robolectric tests of the app's start. Each test sets AppConfig.eventId, builds a TCActivity and
 * uses waitFor to run the main looper until the launcher fragment fills R.id.container. The tests
 * then check the launcher rows, that the launcher survives a stop/restart and a rebuilt view, the
 * offline start, a module opened without its own screen, and the hand-off to Login. The Api rule
 * gives each test a fresh ApiServer and points AppConfig.apiUrl at it, so the event id is always
 * set before an activity is built.
 */
package com.melvovio.app;

import static com.melvovio.app.Screens.screen;
import static com.melvovio.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.TCObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Screens.Api api = new Screens.Api();

    @Test
    public void startShowsTheEventsLauncher() {
        AppConfig.eventId = "1001";
        TCActivity activity = Robolectric.buildActivity(TCActivity.class).setup().get();
        waitFor(() -> screen(activity) instanceof LauncherUtil.LauncherFragment);

        ListView launchers = (ListView) screen(activity).getView();
        // The launcher adapter holds its titles as plain strings: five rows for this event, with
        // index 3 checked so that the order is pinned as well as the count.
        assertEquals(5, launchers.getAdapter().getCount());
        assertEquals("Attendees", launchers.getAdapter().getItem(0));
        assertEquals("Places", launchers.getAdapter().getItem(3));
    }

    @Test
    public void launcherStaysThroughAStopAndARestart() {
        AppConfig.eventId = "1001";
        ActivityController<TCActivity> controller = Robolectric.buildActivity(TCActivity.class).setup();
        waitFor(() -> screen(controller.get()) instanceof LauncherUtil.LauncherFragment);
        // Drives a full pause, stop, restart and resume on the same controller, then checks the
        // container without waiting, so the launcher must still be there right after the cycle.
        controller.pause().stop().restart().start().resume();
        assertTrue(screen(controller.get()) instanceof LauncherUtil.LauncherFragment);
    }

    @Test
    public void splashWhoseViewIsBuiltAgainStillRoutes() {
        AppConfig.eventId = "1001";
        TCActivity activity = Robolectric.buildActivity(TCActivity.class).setup().get();
        // The splash view is torn down and rebuilt straight after setup, before waitFor has run
        // the looper, so routing must still reach the launcher after its view was recreated.
        Screens.rebuildView(activity);
        waitFor(() -> screen(activity) instanceof LauncherUtil.LauncherFragment);
    }

    @Test
    public void withoutTheApiAStoredEventOpensAndAnUnknownOneCloses() {
        AppConfig.eventId = "1001";
        TCActivity online = Robolectric.buildActivity(TCActivity.class).setup().get();
        waitFor(() -> screen(online) instanceof LauncherUtil.LauncherFragment);
        // With the server stopped, the next start works offline: the event already stored by the
        // first start still reaches the launcher, while an event id never fetched ends with the
        // activity finishing.
        api.server.stop();
        TCActivity offline = Robolectric.buildActivity(TCActivity.class).setup().get();
        waitFor(() -> screen(offline) instanceof LauncherUtil.LauncherFragment);

        AppConfig.eventId = "9999";
        TCActivity unknown = Robolectric.buildActivity(TCActivity.class).setup().get();
        waitFor(unknown::isFinishing);
    }

    @Test
    public void launcherOfAModuleWithoutScreenOpensItsTitledScreen() {
        TCObject launcher = new TCObject();
        // A launcher object built by hand; openModule only needs an Activity, so a plain one is
        // used to capture the started intent, which is then replayed into a real TCActivity.
        launcher.fields.put("moduletypeid", "999");
        launcher.fields.put("title", "Notes");
        Activity activity = Robolectric.setupActivity(Activity.class);
        LauncherUtil.openModule(activity, launcher);
        TCActivity module = Robolectric.buildActivity(TCActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(screen(module) instanceof TCActivity.ModuleScreen);
        assertEquals("Notes", module.getTitle().toString());
    }

    @Test
    public void eventNeedingALoginOpensLoginAndClosesOnItsResult() {
        AppConfig.eventId = "1002";
        TCActivity activity = Robolectric.buildActivity(TCActivity.class).setup().get();
        // The login is started for a result, so it is looked for in the for-result queue, not the
        // plain started-activity queue.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // Delivering a cancelled result for that Login intent must finish the start activity.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
