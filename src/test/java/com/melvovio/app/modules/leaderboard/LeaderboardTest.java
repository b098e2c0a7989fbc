/*
 * Robolectric tests that open the Leaderboard through the launcher and check what it shows for the
 * event and the user set in each test. openBoard sets the static AppConfig.eventId and then starts
 * the app. It clicks the launcher's Leaderboard row and builds the activity that the click
 * recorded. The tests then read the top-three views and the rank list, scroll and refresh through
 * the fragment, and tap names and menu items. The signed-in user comes from EventSettings and must
 * be set before the board opens, so that its row can be marked.
 */
package com.melvovio.app.modules.leaderboard;

import static com.melvovio.app.Screens.screen;
import static com.melvovio.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.Screens;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.localization.LocalizationManager;
import com.melvovio.app.utils.settings.EventSettings;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

    @Rule
    public final Screens.Api api = new Screens.Api();
    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts the app on the event and opens its Leaderboard launcher; waits for the first page. */
    private TCActivity openBoard(String eventId) {
        // The event id is a static value read when the app starts, so it has to be set before the
        // activity is built.
        AppConfig.eventId = eventId;
        // setup() drives the activity through create, start and resume; waitFor then polls until
        // the launcher fragment is the shown screen.
        TCActivity start = Robolectric.buildActivity(TCActivity.class).setup().get();
        waitFor(() -> screen(start) instanceof LauncherUtil.LauncherFragment);
        ListView launchers = (ListView) screen(start).getView();
        int position = 0;
        // A linear search with no bound: the launcher must list an item equal to "Leaderboard" for
        // the event, or getItem runs past the end.
        while (!"Leaderboard".equals(launchers.getAdapter().getItem(position))) {
            position++;
        }
        // Under Robolectric the click only records the started intent; the next line turns that
        // recorded intent into a real activity.
        launchers.performItemClick(null, position, position);
        TCActivity board = Robolectric.buildActivity(TCActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        // The loading view turns GONE once the first page has arrived, so the assertions below see
        // loaded data.
        waitFor(() -> board.findViewById(R.id.view_loading).getVisibility() == View.GONE);
        return board;
    }

    /**
     * Assumes the id names a TextView; any other view type fails with ClassCastException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The rank the list shows in its row. */
    @SuppressWarnings("unchecked")
    private static String rank(RecyclerView list, int position) {
        // Raw adapter type, hence the unchecked warning. A new holder of view type 0 is bound
        // off-screen, so any position's rank can be read even if it is not laid out.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, position);
        return text(row.itemView, R.id.tv_rank);
    }

    @Test
    public void boardShowsTheTopThreeAndTheRanksAroundTheSignedInUser() {
        // Setting the user before the board opens lets the first load centre on and mark that
        // user's row.
        EventSettings.setUserId(context, "5026");
        TCActivity board = openBoard("1001");

        // The top three live outside the list, so they are looked up from the window's decor view.
        assertEquals("Rosa Rossi", text(board.getWindow().getDecorView(), R.id.tv_name1));
        assertEquals("780pt", text(board.getWindow().getDecorView(), R.id.tv_point1));
        RecyclerView list = board.findViewById(R.id.rv_leader);
        // The first page lists ranks 8 to 32, 25 rows; the user's rank 20 is therefore at position
        // 20 - 8 = 12.
        assertEquals("8", rank(list, 0));
        assertEquals(25, list.getAdapter().getItemCount());
        // The user, rank 20, is row 12: the list has moved down to it and marked it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Idling 100 ms lets the posted scroll run; a first visible position above 0 shows the
        // list left its top.
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        View user = list.findViewHolderForAdapterPosition(12).itemView;
        assertEquals("20", text(user, R.id.tv_rank));
        // Marking is checked as a plain ColorDrawable background equal to the theme's premium cell
        // colour.
        assertEquals(ThemeColors.getColor("premiumCellBgColor"), ((ColorDrawable) user.getBackground()).getColor());
    }

    @Test
    public void boardWhoseViewIsBuiltAgainListsTheRanks() {
        TCActivity board = openBoard("1001");
        // After the view is rebuilt, the loading view has to go again before the list is read; the
        // same 25 rows must come back.
        Screens.rebuildView(board);
        waitFor(() -> board.findViewById(R.id.view_loading).getVisibility() == View.GONE);
        assertEquals(25, ((RecyclerView) board.findViewById(R.id.rv_leader)).getAdapter().getItemCount());
    }

    @Test
    public void aBoardOfThreeShowsThemWithTheInstruction() {
        // Event 1003 has only three entries. They fill the top three, so the rank list is hidden
        // and the empty view shows the instruction text.
        TCActivity board = openBoard("1003");

        assertEquals("Lena Marsh", text(board.getWindow().getDecorView(), R.id.tv_name1));
        assertEquals("150pt", text(board.getWindow().getDecorView(), R.id.tv_point3));
        assertEquals(View.VISIBLE, board.findViewById(R.id.view_empty).getVisibility());
        assertEquals(View.GONE, board.findViewById(R.id.view_leader_board).getVisibility());
        assertEquals(LocalizationManager.get("leaderboard_label_instruction_text"), text(board.getWindow().getDecorView(), R.id.tv_message));
    }

    @Test
    public void scrollingToTheEndPagesOnAndRefreshGoesBackWarningOnceWhenOffline() {
        EventSettings.setUserId(context, "5026");
        TCActivity board = openBoard("1001");
        // The fragment is taken from the shown screen so the test can call onRefresh directly, as
        // a pull to refresh would.
        LeaderboardFragment fragment = (LeaderboardFragment) screen(board);
        RecyclerView list = board.findViewById(R.id.rv_leader);

        // Ranks 8 to 32 are shown: the next page follows the last one.
        list.scrollBy(0, 100000);
        // The next page replaces the list instead of growing it: only the 3 ranks after 32 remain,
        // starting at 33.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("33", rank(list, 0));

        // A refresh starts 25 ranks before the first listed one and keeps the list at its end.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fragment.onRefresh();
        waitFor(() -> list.getAdapter().getItemCount() == 25);
        assertEquals("9", rank(list, 0));
        // stackFromEnd keeps the list pinned to its last row after a backward page.
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).getStackFromEnd());

        // 25 ranks before rank 9 is above the top: the list starts right after the top three.
        fragment.onRefresh();
        waitFor(() -> "4".equals(rank(list, 0)));
        // Once the page starts right after the top three, the list is no longer stacked from the
        // end.
        assertFalse(((LinearLayoutManager) list.getLayoutManager()).getStackFromEnd());
        // Two offline refreshes produce exactly one connection warning.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(LocalizationManager.get("general_alert_message_please_check_your_connection"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapOpensThePersonUnlessSignInIsOfferedAndNobodyIsSignedIn() {
        // No user is set for this test, so tapping a person starts nothing.
        TCActivity board = openBoard("1003");

        board.findViewById(R.id.tv_profile_initial2).performClick();
        assertNull(shadowOf(board).getNextStartedActivity());

        // After sign-in, the same tap on the second place opens the attendee detail with that
        // person's id, 6002.
        EventSettings.setUserId(context, "6003");
        board.findViewById(R.id.tv_profile_initial2).performClick();
        Intent detail = shadowOf(board).getNextStartedActivity();
        assertEquals(Navigation.ATTENDEE_DETAIL, detail.getStringExtra("clazz"));
        assertEquals("6002", detail.getStringExtra("id"));
        // 6002 has no attendee row: the detail still opens.
        assertEquals(Navigation.ATTENDEE_DETAIL, screen(Robolectric.buildActivity(TCActivity.class, detail).setup().get()).getClass().getName());

        // Menu item 77 opens a module screen whose title is the localized info label.
        shadowOf(board).clickMenuItem(77);
        TCActivity info = Robolectric.buildActivity(TCActivity.class, shadowOf(board).getNextStartedActivity()).setup().get();
        assertTrue(screen(info) instanceof TCActivity.ModuleScreen);
        assertEquals(LocalizationManager.get("aroundme_label_info"), info.getTitle().toString());
    }
}
