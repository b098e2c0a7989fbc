/*
 * Shows an event's launcher list and opens modules from it. openLauncher puts a LauncherFragment,
 * with the event id as its argument, in the caller fragment's container. The fragment reads that
 * event's launcher rows ordered by their numeric order value, lists their titles, and on a tap
 * passes the row at the tapped position to openModule. openModule copies the row's columns into
 * extras and opens the screen that SCREENS gives for its moduletypeid.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.database.MelvovioDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The event's launcher: its modules (table launchers) as a list; a tap opens the module's screen.
 */
public class LauncherUtil {

    /** The screen of each module type id. */
    static final HashMap<String, String> SCREENS = new HashMap<>();

    static {
        // Several ids share the form screen; for an id not listed here SCREENS.get returns null,
        // and openModule passes that on as the screen.
        SCREENS.put("99", "com.melvovio.app.modules.forms.FormFragment");
        SCREENS.put("104", "com.melvovio.app.modules.leaderboard.LeaderboardFragment");
        SCREENS.put("60", "com.melvovio.app.modules.forms.FormFragment");
        SCREENS.put("61", "com.melvovio.app.modules.forms.FormFragment");
        SCREENS.put("62", "com.melvovio.app.modules.forms.FormFragment");
        SCREENS.put("91", "com.melvovio.app.modules.forms.FormFragment");
        SCREENS.put("92", "com.melvovio.app.modules.scavengerhunt.ScavengerHuntFragment");
        SCREENS.put("54", "com.melvovio.app.modules.place.PlaceListFragment");
        SCREENS.put("2", "com.melvovio.app.modules.attendees.AttendeeListFragment");
        SCREENS.put("43", "com.melvovio.app.modules.forms.PdfViewerFragment");
        SCREENS.put("74", "com.melvovio.app.modules.favorites.ui.FavoritesListFragment");
    }

    /**
     * Shows the launcher in the fragment's place; taking over, it also brings the toolbar back.
     */
    public static void openLauncher(Fragment fragment, String eventId, boolean takeOver) {
        Bundle arguments = new Bundle();
        arguments.putString("eventid", eventId);
        LauncherFragment launcher = new LauncherFragment();
        launcher.setArguments(arguments);
        // The launcher replaces whatever fragment holds the caller's container id; the commit runs
        // later, so the toolbar step below does not wait for it.
        fragment.getParentFragmentManager().beginTransaction().replace(fragment.getId(), launcher).commit();
        View toolbar = fragment.getActivity().findViewById(R.id.toolbar);
        if (takeOver && toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the launcher's module with the launcher's columns as extras, its id as launcherid.
     */
    public static void openModule(Activity activity, TCObject launcher) {
        Intent extras = new Intent();
        for (Map.Entry<String, String> field : launcher.fields.entrySet()) {
            extras.putExtra(field.getKey(), field.getValue());
        }
        // Put after the column loop, so it overwrites a column that is itself named launcherid.
        extras.putExtra("launcherid", launcher.get("id"));
        Navigation.navigate(activity, extras, SCREENS.get(launcher.get("moduletypeid")), launcher.get("title"));
    }

    public static class LauncherFragment extends BaseFragment implements AdapterView.OnItemClickListener {

        private List<TCObject> launchers;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The CAST sorts order_value as a number, so "10" comes after "9" and not after "1".
            launchers = MelvovioDatabase.queryList("launchers", "eventid", getArguments().getString("eventid"), "CAST(order_value AS INTEGER)");
            List<String> titles = new ArrayList<>();
            for (TCObject launcher : launchers) {
                titles.add(launcher.get("title"));
            }
            ListView list = new ListView(getContext());
            list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, titles));
            list.setOnItemClickListener(this);
            return list;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes launchers directly, because titles was built from it in the
            // same order, one title per row.
            openModule(getActivity(), launchers.get(position));
        }
    }
}
