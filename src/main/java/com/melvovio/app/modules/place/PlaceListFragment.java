/*
 * Shows the event's places in a list, read off the main thread by LoadList: all of them by
 * default, or only one group's. onCreate reads, once, the groups that hold the event's places. The
 * filter menu item, added only when such groups exist, offers them in a dialog whose first entry
 * means all. showGroup stores the chosen group in groupId and starts a new load. Each load builds
 * the list items, stores them in the fragment's items field and posts the list setters to the UI
 * thread.
 */
package com.melvovio.app.modules.place;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ListAdapters;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.localization.LocalizationManager;
import com.melvovio.app.views.DialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The event's places as two-line cells; a tap opens the place's detail. When the places are put
 * in groups, the filter menu item shows the places of one group.
 */
public class PlaceListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Identifies the filter item among the menu's items when it is selected.
     */
    private static final int FILTER_MENU_ID = 5781;
    /** The places with the groups they are in. */
    private static final String GROUPED_PLACES = "places INNER JOIN groupitems ON groupitems.itemid == places.id AND groupitems.itemtable == 'places'";

    View contentView;
    List<Object> items = new ArrayList<>();
    ListAdapters.TCListObjectAdapter adapter;
    /** The groups that hold the event's places, in their order. */
    private List<TCObject> groups;
    /** The group whose places are shown; null shows all places. */
    private String groupId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // "+ 0" makes SQLite sort order values as numbers, so "10" comes after "9" rather than
        // before "2". The positions in this list are the dialog positions minus one.
        groups = MelvovioDatabase.queryRaw(true, GROUPED_PLACES + " INNER JOIN groups ON groups.id == groupitems.groupid",
                new String[]{"groups.id AS id", "groups.name AS name"}, "places.eventid == ?", new String[]{getArguments().getString("eventid")},
                null, null, "groups.order_value + 0", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_place_list, container, false);
        ((ListView) contentView.findViewById(android.R.id.list)).setOnItemClickListener(this);
        // Every new view starts its own load, so the list is filled again after the view is
        // recreated.
        new Thread(new LoadList(this)).start();
        return contentView;
    }

    void setAdapter(ListAdapters.TCListObjectAdapter adapter) {
        ((ListView) contentView.findViewById(android.R.id.list)).setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast holds because LoadList fills the list with ListItems only.
        ListItem place = (ListItem) adapter.getItem(position);
        Navigation.navigate(getActivity(), new Intent().putExtra("id", place.getId()), PlaceDetailFragment.class.getName(), place.getTitle());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // This runs after onCreate, so groups is already read.
        if (!groups.isEmpty()) {
            menu.add(0, FILTER_MENU_ID, 0, LocalizationManager.get("place_action_filter")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == FILTER_MENU_ID) {
            // Index 0 holds "all", so each group sits one place later than in groups. With two
            // groups the dialog has three entries, and position 2 picks groups.get(1).
            String[] names = new String[groups.size() + 1];
            names[0] = LocalizationManager.get("place_label_all");
            for (int i = 0; i < groups.size(); i++) {
                names[i + 1] = groups.get(i).get("name");
            }
            DialogHelper.showListDialog(getActivity(), LocalizationManager.get("place_action_filter"), names, new ListItemClickHandler(this));
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The filter dialog's choice: the first entry shows all places, each other entry the places
     * of its group.
     */
    static void showGroup(PlaceListFragment fragment, int position) {
        // LoadList reads this field on its own thread.
        fragment.groupId = position == 0 ? null : fragment.groups.get(position - 1).get("id");
        new Thread(new LoadList(fragment)).start();
    }

    /**
     * Reads the shown places off the main thread, then has the list show them.
     */
    static class LoadList implements Runnable {
        final PlaceListFragment fragment;
        boolean loaded;

        LoadList(PlaceListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // groupId is read into a local once, so a run keeps a single filter even if showGroup
            // changes the field during the query.
            String eventId = fragment.getArguments().getString("eventid");
            String groupId = fragment.groupId;
            List<TCObject> places = groupId == null
                    ? MelvovioDatabase.queryList("places", "eventid", eventId, "title COLLATE NOCASE")
                    : MelvovioDatabase.queryRaw(true, GROUPED_PLACES, new String[]{"places.*"}, "places.eventid == ? AND groupitems.groupid == ?",
                    new String[]{eventId, groupId}, null, null, "places.title COLLATE NOCASE", null);
            List<Object> items = new ArrayList<>();
            for (TCObject place : places) {
                items.add(new ListItem(place.get("id"), place.get("title"), place.get("addr"), null, place.get("imageurl")));
            }
            // getActivity is null once the fragment is detached, and the loaded places are then
            // dropped.
            Activity activity = fragment.getActivity();
            if (activity != null) {
                // The items are stored before the setters are posted, so both of them see the new
                // list.
                fragment.items = items;
                activity.runOnUiThread(new ListAdapterSetter(this));
                activity.runOnUiThread(new ListDividerSetter(this));
            }
        }
    }
}
