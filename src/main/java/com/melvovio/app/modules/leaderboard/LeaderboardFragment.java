/*
 * Shows a ranked leaderboard: the first three entries of the latest load fill a header of photo or
 * initials slots, and the remaining entries fill a RecyclerView list. Every load goes through
 * startLoad, which cancels any previous LeaderAsyncTask and runs a new one for an offset; loadData
 * and computeOffset choose that offset for refresh and paging, and onActivityCreated starts the
 * first load directly. The task's result comes back on the main thread into onDataLoaded, which
 * replaces entries. The adapter then reads entries from the fragment through a weak reference. The
 * loadMore flag travels through every step and chooses which indicator is shown and cleared: the
 * loadingBar for paging, the swipe spinner for refresh. Taps on header slots or list rows carry
 * their TCObject as the view tag and open the attendee detail screen.
 */
package com.melvovio.app.modules.leaderboard;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.FragmentHelper;
import com.melvovio.app.utils.IconUtil;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.NetworkUtil;
import com.melvovio.app.utils.settings.EventSettings;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.localization.LocalizationManager;
import com.melvovio.app.views.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * One instance acts as the click listener for the header views and list rows and as the refresh
 * listener for the swipe layout, so a tap or swipe always lands back in this fragment.
 */
public class LeaderboardFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private ProgressBar loadingBar;
    /**
     * Item id given to the info menu entry in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private final int INFO_MENU_ID = 77;
    /**
     * Latest page returned by the loader, replaced rather than appended on each successful load.
     * Indexes 0 to 2 feed the header slots and index 3 onward feeds the adapter, so list position
     * p reads entries.get(p + 3).
     */
    private List<TCObject> entries;
    private View picContainer2, picContainer3, picContainer1;
    private TextView initials1, initials2, initials3, points1, points2, points3, name1, name2, name3;
    private RoundedImageView picture1, picture2, picture3;
    /**
     * Theme text colour read in onCreateView and handed to the adapter, which applies it to each
     * new row holder.
     */
    private int textColor;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LeaderBoardAdapter listAdapter;
    /**
     * Id of the signed-in user, used to find and highlight that user's row; compared as text with
     * each entry's RegistrantId.
     */
    private String currentUserId;
    /**
     * Rank derived in onDataLoaded from the user's index in entries (index minus 2) and used to
     * scroll the list toward that row.
     */
    private int currentRank;
    boolean hasMore;
    int firstVisiblePosition;
    int lastVisiblePosition;
    int listOffset;
    /**
     * The single task in flight; startLoad replaces it, and loadData and onDestroyView check its
     * status before acting.
     */
    private LeaderAsyncTask loadTask;
    /**
     * Starts at -1 so the first load passes a negative offset, which is the only case in which
     * onDataLoaded searches for the current user. computeOffset floors every later offset at 0.
     */
    private int currentOffset = -1;
    /**
     * Set once the offline toast has been shown. Nothing here resets it, so each fragment instance
     * warns at most once, including across recreations of a retained instance.
     */
    private boolean offlineWarned = false;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentHelper.apply(this, FragmentHelper.build("104", "list", null));
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View fragmentView = inflater.inflate(R.layout.layout_leader_board, container, false);

        recyclerView = fragmentView.findViewById(R.id.rv_leader);
        // Colours are looked up by theme key at view creation, so a theme change shows only after
        // the view is built again.
        textColor = ThemeColors.getColor("textcolor");
        int bgColor = ThemeColors.getColor("navbarColor");

        fragmentView.findViewById(R.id.rl_top_leader).setBackgroundColor(bgColor);

        // The first place gets a 4dp white ring and the second and third places get 2dp rings.
        int sw = DisplayUtils.dpToPx(4f, getContextOrNull());
        int sws = DisplayUtils.dpToPx(2f, getContextOrNull());

        picContainer1 = fragmentView.findViewById(R.id.view_profile_pic1);
        Drawable drawable = picContainer1.getBackground();
        // The stroke is only applied when the container's background is a GradientDrawable; any
        // other background is left as it is.
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setStroke(sw, Color.WHITE);
        }

        picContainer2 = fragmentView.findViewById(R.id.view_profile_pic2);
        drawable = picContainer2.getBackground();
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setStroke(sws, Color.WHITE);
        }

        picContainer3 = fragmentView.findViewById(R.id.view_profile_pic3);
        drawable = picContainer3.getBackground();
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setStroke(sws, Color.WHITE);
        }

        picture1 = fragmentView.findViewById(R.id.iv_profile_picture1);
        picture2 = fragmentView.findViewById(R.id.iv_profile_picture2);
        picture3 = fragmentView.findViewById(R.id.iv_profile_picture3);

        // These views only get a TCObject tag in onDataLoaded, so a tap before the first result
        // arrives is ignored by onClick.
        picture1.setOnClickListener(this);
        picture2.setOnClickListener(this);
        picture3.setOnClickListener(this);

        name1 = fragmentView.findViewById(R.id.tv_name1);
        name2 = fragmentView.findViewById(R.id.tv_name2);
        name3 = fragmentView.findViewById(R.id.tv_name3);

        points1 = fragmentView.findViewById(R.id.tv_point1);
        points2 = fragmentView.findViewById(R.id.tv_point2);
        points3 = fragmentView.findViewById(R.id.tv_point3);

        initials1 = fragmentView.findViewById(R.id.tv_profile_initial1);
        initials2 = fragmentView.findViewById(R.id.tv_profile_initial2);
        initials3 = fragmentView.findViewById(R.id.tv_profile_initial3);

        initials1.setOnClickListener(this);
        initials2.setOnClickListener(this);
        initials3.setOnClickListener(this);

        loadingBar = fragmentView.findViewById(R.id.pb_loading);
        refreshLayout = fragmentView.findViewById(R.id.view_swipe_refresh);

        refreshLayout.setOnRefreshListener(this);
        IconUtil.applyStyle((ViewGroup) fragmentView);
        return fragmentView;
    }


    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained instance keeps entries, currentOffset and loadTask when the activity is
        // recreated, while the views are inflated again. The next call then reloads from the
        // retained offset.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Calls startLoad directly, skipping loadData's already-running check and offline warning.
        // startLoad cancels any task that is still held.
        startLoad(currentOffset,false);
        // The user id is read after the load starts, but onPostExecute is posted to the main
        // thread and so cannot run before this method returns. onDataLoaded therefore already sees
        // the id when it searches for the user's row.
        currentUserId = EventSettings.getUserId(getContextOrNull().getApplicationContext());

        Bundle bundle = getArguments();
        if(null != bundle){
            // Analytics only fires when arguments exist; a missing launcherid is sent as null.
            Analytics.Tracker.track("launcher", bundle.getString("launcherid", null), "leaderboardv2");
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The item title comes from the localisation table, and the item is always shown as an
        // action with the tinted info icon.
        MenuItem infoItem = menu.add(Menu.NONE, INFO_MENU_ID, Menu.NONE, LocalizationManager.get("aroundme_label_info"));

        infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        Drawable drawable = IconUtil.getTintedDrawable(getActivity(), R.drawable.ic_info, ThemeColors.getColor("navigationColor"));
        infoItem.setIcon(drawable);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case INFO_MENU_ID:
                showInfo();
                break;
        }
        // Returns the superclass result even after the info item is handled.
        return super.onOptionsItemSelected(item);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Only a task that is still running is cancelled. cancel(true) makes AsyncTask call
        // onCancelled instead of onPostExecute, and onCancelled passes null to onDataLoaded, so
        // the retained entries are left as they were.
        if (null != loadTask){
            if(loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
                loadTask = null;
            }
        }
    }

    private void showInfo() {
        Intent intent = new Intent();
        // Opens the info screen as a separate activity, titled with the same localised label as
        // the menu item.
        Navigation.open(getActivity(), intent, Navigation.INFO, LocalizationManager.get("aroundme_label_info"), Navigation.OpenType.Activity, true);
    }

    @Override
    public void onClick(View view) {
        // Views whose tag is not a TCObject, such as header slots that have not been bound yet,
        // ignore the click.
        if(view.getTag() instanceof TCObject) openDetail((TCObject)view.getTag());
    }

    @Override
    public void onRefresh() {
        // Refresh recentres the page around the first list row, as computeOffset describes, rather
        // than reloading from the top.
        loadData(false);
    }

    /**
     * Shared entry point for refresh (loadMore false) and paging forward (loadMore true). It
     * refuses to start a second load while one is running.
     */
    final void loadData(boolean loadMore) {
        if (null != loadTask){
            if(AsyncTask.Status.RUNNING == loadTask.getStatus()) {
                Log.i("TC : Leaderboard", "Skip Loading already loading : "+loadMore);
                // Clears the caller's own indicator, because this request never runs. The running
                // task still clears its own indicator when it finishes.
                hideLoading(loadMore);
                return;
            }
        }
        // The offset is computed and the load started before the connectivity check, so an offline
        // device still attempts the load; the toast only warns.
        computeOffset(loadMore);
        if(!offlineWarned && !NetworkUtil.isConnected(getContextOrNull())){
            Toast.makeText(getContextOrNull(),LocalizationManager.get("general_alert_message_please_check_your_connection"), Toast.LENGTH_LONG).show();
            offlineWarned = true;
        }
    }

    /**
     * loadMore true means the load was shown with loadingBar; false means it came from the swipe
     * gesture. Each case clears only its own indicator.
     */
    private void hideLoading(boolean loadMore) {
        if(loadMore && null != loadingBar){
            loadingBar.setVisibility(View.GONE);
        }else if (null != loadingBar){
            refreshLayout.setRefreshing(false);
        }

    }

    /**
     * getView is null once the view is destroyed, for example when a late result arrives, so
     * nothing is touched in that case.
     */
    private void showEmptyState() {
        if (getView() != null) {
            getView().findViewById(R.id.view_empty).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_leader_board).setVisibility(View.GONE);
            getView().findViewById(R.id.view_loading).setVisibility(View.GONE);

            TextView textView = getView().findViewById(R.id.tv_message);
            textView.setText(LocalizationManager.get("leaderboard_label_instruction_text"));
        }
    }

    // Picks the position to load from: the last entry when paging forward, otherwise 25 places before the fourth entry
    private synchronized void computeOffset(boolean loadMore){
        // Decides where the next page starts. When paging forward (loadMore true) it is the Position
        // of the last held entry. Otherwise it is 25 places before the first list row (index 3),
        // floored at 0. Example: a Position of "40" gives 40 when paging forward and 15 on
        // refresh; a Position of "10" on refresh gives 0. With no entries held, the offset stays
        // 0.
        int offset = 0;
        TCObject entry;
        if(null != entries && !entries.isEmpty()){
            int size = entries.size();
            // With one to three entries the same entry is used for both modes: the only entry, or
            // the last one. Example: three entries whose last Position is "3" give 3 when paging
            // forward and 3 - 25, floored to 0, on refresh.
            if(1 == size)
                entry = entries.get(0);
            else if (3 >= size)
                entry = entries.get(size - 1);
            else
                entry = loadMore ? entries.get(size - 1) : entries.get(3);

            try {
                // A missing Position also lands in the catch, because Integer.valueOf(null) throws
                // NumberFormatException. No load starts then, and only the swipe spinner needs
                // clearing, because the loadingBar is shown only once a task begins.
                offset = Integer.valueOf(entry.fields.get("Position"));
            } catch (NumberFormatException e) {
                if(!loadMore)
                    refreshLayout.setRefreshing(false);
                return;
            }
            if(!loadMore){
                offset = offset - LeaderboardLoader.PAGE_SIZE;
                offset = offset < 0 ? 0 : offset;
            }
        }
        Log.i("TC : Leaderboard", "Offsets : "+currentOffset+" : "+offset);
        // loadData has already returned while a task is running, so on that path the second half
        // of the condition holds and a load always starts.
        if(currentOffset != offset || (null == loadTask || AsyncTask.Status.RUNNING != loadTask.getStatus())) {
            // The offset is stored before the start, and the task carries the same value back to
            // onDataLoaded.
            currentOffset = offset;
            startLoad(currentOffset,loadMore);
        }else{
            Log.i("TC : Leaderboard", "Already loading data so skip");
        }
    }

    private void startLoad(int offset,boolean loadMore) {
        Log.i("TC : Leaderboard", "Loading data from offset : "+offset);
        if(null != loadTask){
            // cancel(true) interrupts the old task, and its onCancelled hands null to
            // onDataLoaded, so the old task cannot overwrite the new result.
            loadTask.cancel(true);
            loadTask = null;
        }
        // The task holds the fragment weakly, so a running load does not keep a dismissed fragment
        // alive.
        loadTask = new LeaderAsyncTask(this,loadMore,offset);
        loadTask.execute();

    }

    private void openDetail(TCObject entry) {
        // Detail is refused only when the user is signed out and the event's login mode is
        // "loginenabled"; the refusal is only logged.
        if (!EventSettings.isLoggedIn(getContextOrNull()) && EventSettings.getLoginMode(getContextOrNull()).equals("loginenabled")) {
            Log.i("TC: Leaderboard", "No permission for details");
        } else {
            Intent intent = new Intent();
            // The detail screen receives the entry's RegistrantId under the "id" extra.
            intent.putExtra("id", entry.fields.get("RegistrantId"));
            Navigation.navigate(getActivity(), intent, Navigation.ATTENDEE_DETAIL, LocalizationManager.get("attendee_title_detail"));
        }
    }

    /**
     * Receives each finished or cancelled load on the main thread. offset is the value the load
     * used, -1 for the first load. loadMore tells whether the load was a page forward.
     */
    private void onDataLoaded(List<TCObject> result,boolean loadMore,int offset){
        if (null != result && !result.isEmpty()) {
            // The new page replaces entries before any binding, because the adapter and the header
            // tags both read from it.
            entries = result;
            int recordSize = result.size();
            Log.i("TC : Leaderboard", "Got size of record : "+recordSize);
            // Three or fewer entries fill only the header slots that have data, then show the
            // empty-state message instead of the list. Slots with no entry keep whatever they
            // showed before.
            if(3 >= recordSize) {
                switch (recordSize){
                    case 1:
                        // Both the photo and the initials view carry the entry, since only one of
                        // them is visible at a time.
                        picture1.setTag(result.get(0));
                        initials1.setTag(result.get(0));
                        bindTopEntry(result.get(0).fields.get("ImageUrl"),result.get(0).fields.get("FirstName") , result.get(0).fields.get("Name"), result.get(0).fields.get("Points"), picture1,name1, points1, initials1);
                        // The accessibility text is built from the localised pattern with the full
                        // name, the fixed rank 1 and the points. It is set on the container, name
                        // and points so that each one reads the same.
                        String description1 = String.format(LocalizationManager.get("leaderboard_label_user_info_android"), StringUtils.fullName(result.get(0).fields.get("FirstName"), result.get(0).fields.get("Name")), 1, result.get(0).fields.get("Points"));
                        picContainer1.setContentDescription(description1);
                        name1.setContentDescription(description1);
                        points1.setContentDescription(description1);
                        break;
                    case 2:
                        picture1.setTag(result.get(0));
                        initials1.setTag(result.get(0));
                        bindTopEntry(result.get(0).fields.get("ImageUrl"),result.get(0).fields.get("FirstName") , result.get(0).fields.get("Name"), result.get(0).fields.get("Points"), picture1,name1, points1, initials1);
                        String description12 = String.format(LocalizationManager.get("leaderboard_label_user_info_android"), StringUtils.fullName(result.get(0).fields.get("FirstName"), result.get(0).fields.get("Name")), 1, result.get(0).fields.get("Points"));
                        picContainer1.setContentDescription(description12);
                        name1.setContentDescription(description12);
                        points1.setContentDescription(description12);

                        picture2.setTag(result.get(1));
                        initials2.setTag(result.get(1));
                        bindTopEntry(result.get(1).fields.get("ImageUrl"),result.get(1).fields.get("FirstName") , result.get(1).fields.get("Name"), result.get(1).fields.get("Points"), picture2,name2, points2, initials2);
                        String description2 = String.format(LocalizationManager.get("leaderboard_label_user_info_android"), StringUtils.fullName(result.get(1).fields.get("FirstName"), result.get(1).fields.get("Name")), 2, result.get(1).fields.get("Points"));
                        picContainer2.setContentDescription(description2);
                        name2.setContentDescription(description2);
                        points2.setContentDescription(description2);
                        break;
                    case 3:
                        picture1.setTag(result.get(0));
                        initials1.setTag(result.get(0));
                        bindTopEntry(result.get(0).fields.get("ImageUrl"), result.get(0).fields.get("FirstName"),result.get(0).fields.get("Name"), result.get(0).fields.get("Points"), picture1,name1, points1, initials1);
                        String description123 = String.format(LocalizationManager.get("leaderboard_label_user_info_android"), StringUtils.fullName(result.get(0).fields.get("FirstName"), result.get(0).fields.get("Name")), 1, result.get(0).fields.get("Points"));
                        picContainer1.setContentDescription(description123);
                        name1.setContentDescription(description123);
                        points1.setContentDescription(description123);

                        picture2.setTag(result.get(1));
                        initials2.setTag(result.get(1));
                        bindTopEntry(result.get(1).fields.get("ImageUrl"), result.get(1).fields.get("FirstName"), result.get(1).fields.get("Name"), result.get(1).fields.get("Points"), picture2, name2, points2, initials2);
                        String description22 = String.format(LocalizationManager.get("leaderboard_label_user_info_android"), StringUtils.fullName(result.get(1).fields.get("FirstName"), result.get(1).fields.get("Name")), 2, result.get(1).fields.get("Points"));
                        picContainer2.setContentDescription(description22);
                        name2.setContentDescription(description22);
                        points2.setContentDescription(description22);

                        picture3.setTag(result.get(2));
                        initials3.setTag(result.get(2));
                        bindTopEntry(result.get(2).fields.get("ImageUrl"), result.get(2).fields.get("FirstName"), result.get(2).fields.get("Name"), result.get(2).fields.get("Points"), picture3, name3, points3, initials3);
                        String description3 = String.format(LocalizationManager.get("leaderboard_label_user_info_android"), StringUtils.fullName(result.get(2).fields.get("FirstName"), result.get(2).fields.get("Name")), 3, result.get(2).fields.get("Points"));
                        picContainer3.setContentDescription(description3);
                        name3.setContentDescription(description3);
                        points3.setContentDescription(description3);
                    // Case 3 runs on into default, which only breaks.
                    default:
                        break;
                }
                // The header stays bound while the empty-state view with its instruction text
                // replaces the list area.
                showEmptyState();
            }else {
                // The header always takes the first three entries of this page, with accessibility
                // ranks fixed at 1, 2 and 3.
                picture1.setTag(result.get(0));
                initials1.setTag(result.get(0));
                bindTopEntry(result.get(0).fields.get("ImageUrl"), result.get(0).fields.get("FirstName"),result.get(0).fields.get("Name"), result.get(0).fields.get("Points"), picture1, name1, points1, initials1);
                String description = String.format(LocalizationManager.get("leaderboard_label_user_info_android"), StringUtils.fullName(result.get(0).fields.get("FirstName"), result.get(0).fields.get("Name")), 1, result.get(0).fields.get("Points"));
                picContainer1.setContentDescription(description);
                name1.setContentDescription(description);
                points1.setContentDescription(description);

                picture2.setTag(result.get(1));
                initials2.setTag(result.get(1));
                bindTopEntry(result.get(1).fields.get("ImageUrl"), result.get(1).fields.get("FirstName"), result.get(1).fields.get("Name"), result.get(1).fields.get("Points"), picture2, name2, points2, initials2);
                String description2 = String.format(LocalizationManager.get("leaderboard_label_user_info_android"), StringUtils.fullName(result.get(1).fields.get("FirstName"), result.get(1).fields.get("Name")), 2, result.get(1).fields.get("Points"));
                picContainer2.setContentDescription(description2);
                name2.setContentDescription(description2);
                points2.setContentDescription(description2);

                picture3.setTag(result.get(2));
                initials3.setTag(result.get(2));
                bindTopEntry(result.get(2).fields.get("ImageUrl"), result.get(2).fields.get("FirstName"), result.get(2).fields.get("Name"), result.get(2).fields.get("Points"), picture3, name3, points3, initials3);
                String description3 = String.format(LocalizationManager.get("leaderboard_label_user_info_android"), StringUtils.fullName(result.get(2).fields.get("FirstName"), result.get(2).fields.get("Name")), 3, result.get(2).fields.get("Points"));
                picContainer3.setContentDescription(description3);
                name3.setContentDescription(description3);
                points3.setContentDescription(description3);
                // Switches from the loading or empty view to the list, guarded because the view
                // may already be destroyed when the result arrives.
                if (getView() != null) {
                    getView().findViewById(R.id.view_empty).setVisibility(View.GONE);
                    getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
                    getView().findViewById(R.id.view_leader_board).setVisibility(View.VISIBLE);
                }
                // A fresh layout manager on each successful load lays the list out from its start,
                // unless the scroll or stack steps below move it.
                final LinearLayoutManager layoutManager = new LinearLayoutManager(getContextOrNull());
                recyclerView.setLayoutManager(layoutManager);
                // One paging listener, on the layout manager just set.
                recyclerView.clearOnScrollListeners();
                recyclerView.addOnScrollListener(new LeaderboardScrollListener(this,layoutManager));
                // The adapter reads entries from the fragment directly. Replacing entries and
                // notifying is therefore enough; no data is passed in. A view built again (the
                // fragment is retained) gets the adapter anew.
                if (null == recyclerView.getAdapter()) {
                    listAdapter = new LeaderBoardAdapter(this, textColor);
                    DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(),layoutManager.getOrientation());
                    recyclerView.addItemDecoration(divider);
                    recyclerView.setAdapter(listAdapter);
                } else {
                    listAdapter.notifyDataSetChanged();
                }

                // Only the first load passes a negative offset (-1 from onActivityCreated),
                // because computeOffset never yields less than 0. The jump to the user's row
                // therefore happens once, when the board first opens.
                if(0 > offset){
                    // Find the current user's row below the top three
                    for(int i = 3;i < recordSize; i++){
                        TCObject leaderEntry = result.get(i);
                        // The RegistrantId of the row is compared with the stored user id, and the
                        // search stops at the first match.
                        if(!StringUtils.isEmpty(currentUserId) && leaderEntry.fields.get("RegistrantId").equals(currentUserId)){
                            // Index 3 is the first list row, so index 3 gives rank 1. Example: the
                            // user at index 10 gets rank 8.
                            currentRank = i - 2;
                            break;
                        }
                    }
                    // The scroll only happens for ranks above 4. Example: rank 8 brings adapter
                    // position 6 into view, the row just above the user's row at 10 - 3 = 7.
                    if(0 < currentRank && 4 < currentRank) {
                        layoutManager.scrollToPosition(currentRank-2);
                    }
                }
                // A refresh whose offset is past 3 lays the list out from its end. Example:
                // refreshing from Position 40 loads offset 15, and the list opens at the bottom of
                // that page.
                if(!loadMore && 3 < offset){
                    layoutManager.setStackFromEnd(true);
                }
            }
        }else{
            // A null or empty result, including the null from a cancelled task, keeps the current
            // entries. The empty state only appears when nothing has been loaded yet.
            if(null == entries || entries.isEmpty()){
                showEmptyState();
            }
        }
    }

    /**
     * Fills one header slot: the name text, the points text, and either the photo or the initials
     * in place of a missing image.
     */
    private void bindTopEntry(String url,String firstname, String name, String point, RoundedImageView pic, TextView tvname, TextView tvPoint, TextView initial) {
        StringBuilder builder = new StringBuilder();
        // The first name is followed by a space even when no last name follows, and a missing
        // first name leaves only the last name.
        if (!StringUtils.isEmpty(firstname)) {
            builder.append(firstname);
            builder.append(" ");
        }
        if (!StringUtils.isEmpty(name)) {
            builder.append(name);
        }
        tvname.setText(builder);
        // The points text is shown as received, with "pt" appended directly and no space.
        tvPoint.setText(point + "pt");
        // With no URL the initials replace the photo; otherwise the image is loaded into the photo
        // view and the initials are hidden.
        if(StringUtils.isEmpty(url)) {
            pic.setVisibility(View.GONE);
            initial.setVisibility(View.VISIBLE);
            initial.setText(StringUtils.initials(firstname, name));
        }else {
            pic.setVisibility(View.VISIBLE);
            initial.setVisibility(View.GONE);
            ImageLoader.load(pic,url);
        }
    }

    /**
     * Holds one list row's views. The theme text colour is applied once, when the holder is
     * created, rather than on every bind.
     */
    private static class LeaderBoardViewHolder extends RecyclerView.ViewHolder {

        private TextView rankView;
        private TextView pointsView;
        private TextView nameView;
        private RoundedImageView pictureView;
        private TextView initialView;

        private LeaderBoardViewHolder(View itemView, int textColor) {
            super(itemView);
            rankView = itemView.findViewById(R.id.tv_rank);
            pointsView = itemView.findViewById(R.id.tv_points);
            nameView = itemView.findViewById(R.id.tv_name);
            initialView = itemView.findViewById(R.id.tv_profile_initial);
            pictureView = itemView.findViewById(R.id.iv_profile_picture);
            pictureView.setIconType(1);
            IconUtil.applyStyle((ViewGroup) itemView);
            rankView.setTextColor(textColor);
            pointsView.setTextColor(textColor);
            nameView.setTextColor(textColor);
            initialView.setTextColor(textColor);
        }
    }

    // Lists the entries after the top three, which are shown in the header
    private static class LeaderBoardAdapter extends RecyclerView.Adapter<LeaderBoardViewHolder> {

        /**
         * The adapter holds the fragment weakly; once the fragment is gone, binding does nothing
         * and the item count falls to 0.
         */
        private WeakReference<LeaderboardFragment> fragmentRef;
        private int textColor;

        private LeaderBoardAdapter(LeaderboardFragment fragment, int textColor) {
            fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override public LeaderBoardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View view = inflater.inflate(R.layout.layout_leader_board_list_item, parent, false);
            return new LeaderBoardViewHolder(view, textColor);
        }

        @Override public void onBindViewHolder(LeaderBoardViewHolder holder, int position) {
            if (fragmentRef.get() == null) {
                return;
            }
            // List position 0 maps to entries index 3, because the first three entries are shown
            // in the header.
            TCObject entry = fragmentRef.get().entries.get(position + 3);
            // The rank column shows the server's Position text, not a number computed from the
            // list position.
            holder.rankView.setText(entry.fields.get("Position"));
            holder.pointsView.setText(entry.fields.get("Points"));
            String firstname = entry.fields.get("FirstName");
            String name = entry.fields.get("Name");
            StringBuilder nameBuilder = new StringBuilder();
            if(!StringUtils.isEmpty(firstname)){
                nameBuilder.append(firstname);
                nameBuilder.append(" ");
            }
            if (!StringUtils.isEmpty(name)){
                nameBuilder.append(name);
            }
            holder.nameView.setText(nameBuilder.toString());
            String url = entry.fields.get("ImageUrl");
            // Besides null and empty, the literal text "null" also counts as no image, and the
            // initials are shown in its place.
            boolean isNull = null== url || url.isEmpty() || "null".equals(url);
            if (isNull){
                holder.pictureView.setVisibility(View.GONE);
                holder.initialView.setVisibility(View.VISIBLE);
                holder.initialView.setText(StringUtils.initials(firstname, name));
            }else{
                holder.pictureView.setVisibility(View.VISIBLE);
                holder.initialView.setVisibility(View.GONE);
                ImageLoader.load(holder.pictureView, entry.fields.get("ImageUrl"));
            }

            // Rows are recycled, so the else branch must reset the background to white. Otherwise
            // a highlight from the user's row would carry over to another entry.
            if(!StringUtils.isEmpty(fragmentRef.get().currentUserId) && entry.fields.get("RegistrantId").equals(fragmentRef.get().currentUserId)){
                holder.itemView.setBackgroundColor(ThemeColors.getColor("premiumCellBgColor"));
            }else{
                holder.itemView.setBackgroundColor(Color.WHITE);
            }
            // The fragment handles the tap and reads the entry from the tag, so a recycled row
            // always opens the entry it was bound to last.
            holder.itemView.setOnClickListener(fragmentRef.get());
            holder.itemView.setTag(entry);
            // Here the rank in the accessibility text is the Position text, while the header slots
            // use the fixed numbers 1, 2 and 3.
            String description = String.format(LocalizationManager.get("leaderboard_label_user_info_android"), nameBuilder.toString(), entry.fields.get("Position"), entry.fields.get("Points"));

            holder.itemView.setContentDescription(description);
        }

        @Override public int getItemCount() {
            // Counts the entries after the first three, read live from the fragment, so a
            // notifyDataSetChanged after entries is replaced picks up the new size.
            return (null != fragmentRef.get() && null != fragmentRef.get().entries) ? fragmentRef.get().entries.size() - 3: 0;
        }
    }
    /**
     * Loads one page off the main thread. It carries its own loadMore and offset so that the
     * result is handled with the values it was started with, even if the fragment's fields change
     * meanwhile.
     */
    private static class LeaderAsyncTask extends AsyncTask<Integer, Void, List<TCObject>> {

        private WeakReference<LeaderboardFragment> fragmentRef;
        private boolean loadMore;
        private int offset;

        private LeaderAsyncTask(LeaderboardFragment fragment, boolean loadMore, int offset) {
            fragmentRef = new WeakReference<>(fragment);
            this.loadMore = loadMore;
            this.offset = offset;
        }

        /**
         * Runs on a background thread. It uses the application context and asks the loader for the
         * page that starts at the stored offset.
         */
        @Override protected List<TCObject> doInBackground(Integer... integers) {
            return new LeaderboardLoader().load(fragmentRef.get().getContextOrNull().getApplicationContext(), offset);
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the load begins. Paging shows the loadingBar, while a
            // refresh hides it because the swipe spinner is already showing.
            if (fragmentRef.get() != null && (fragmentRef.get().loadingBar != null)){
                if(loadMore){
                    fragmentRef.get().loadingBar.setVisibility(View.VISIBLE);
                }else{
                    fragmentRef.get().loadingBar.setVisibility(View.GONE);
                }
            }
        }

        @Override protected void onPostExecute(List<TCObject> result) {
            super.onPostExecute(result);

            if (fragmentRef.get() == null) {
                return;
            }
            // The result is handed on first; the indicator that matches the load kind is cleared
            // afterwards.
            fragmentRef.get().onDataLoaded(result,loadMore,offset);
            if(loadMore){
                if(null != fragmentRef.get().loadingBar) {
                    fragmentRef.get().loadingBar.setVisibility(View.GONE);
                }
            }else if(null != fragmentRef.get().loadingBar){
                fragmentRef.get().refreshLayout.setRefreshing(false);
            }
        }

        /**
         * A cancelled task hands no result to onDataLoaded, even one its load already had. The null
         * check there keeps the current list.
         */
        @Override protected void onCancelled(List<TCObject> result) {
            // Clears the same indicator onPostExecute would have cleared, so a cancelled load does
            // not leave a spinner showing.
            super.onCancelled(result);
            if (fragmentRef.get() == null) {
                return;
            }
            fragmentRef.get().onDataLoaded(null,loadMore,offset);
            if(null != fragmentRef.get().loadingBar){
                if(loadMore) {
                    fragmentRef.get().loadingBar.setVisibility(View.GONE);
                }else{
                    fragmentRef.get().refreshLayout.setRefreshing(false);
                }
            }

        }

    }
}
