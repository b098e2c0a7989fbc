package com.melvovio.app.modules.attendees;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.ListAdapters;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.localization.LocalizationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The event's attendees (argument eventid) under a search bar, with a header per section: sorted
 * by name, or in the grouped list (listMode 1) by company. Opened from a session (argument
 * sessionid) it lists that session's attendees. Typing filters the list; in events with server
 * search a submitted search fetches the attendees instead. A tap opens the attendee's detail.
 */
public class AttendeeListFragment extends BaseFragment implements SearchView.OnQueryTextListener {

    /**
     * The id of the one menu item this screen adds; onOptionsItemSelected matches it.
     */
    private static final int SORT_MENU_ID = 1;

    String eventId;
    String sessionId;
    boolean sortByName = true;
    String searchQuery;
    ProgressDialog progressDialog;
    final PersonListHandler listHandler = new PersonListHandler(this);
    PersonAdapter personAdapter;
    /** 0 lists by name, 1 is the grouped list, by company. */
    int listMode;
    /** Set for a load that is no search, so no "no results" dialog follows it. */
    boolean skipNoResultsDialog;
    SearchBar searchBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        eventId = getArguments().getString("eventid");
        sessionId = getArguments().getString("sessionid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_attendee_list, container, false);
        searchBar = new SearchBar(rootView.findViewById(R.id.searchview));
        // Events with server search use AttendeeQueryListener. The others are filtered locally by
        // this class while typing.
        searchBar.getSearchView().setOnQueryTextListener(FeatureFlags.usesServerSearch(eventId) ? new AttendeeQueryListener(this) : this);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(LocalizationManager.get("general_label_loading"));
        // Not cancelable, so the user waits for the load to finish.
        progressDialog.setCancelable(false);
        // Set before the message is sent, so this first load shows no "no results" dialog.
        skipNoResultsDialog = true;
        listHandler.sendEmptyMessage(1);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The title names the order the item switches to: in mode 0 it offers sort by company, in
        // mode 1 sort by name.
        menu.add(Menu.NONE, SORT_MENU_ID, Menu.NONE, sortTitle());
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The sort item switches between the list by name and the grouped list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == SORT_MENU_ID) {
            // This toggles 0 and 1. It holds only while listMode is 0 or 1; 2 would become -1.
            listMode = 1 - listMode;
            item.setTitle(sortTitle());
            // A re-sort is no search, so no "no results" dialog should follow it.
            skipNoResultsDialog = true;
            listHandler.sendEmptyMessage(1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String sortTitle() {
        return LocalizationManager.get(listMode == 1 ? "attendees_action_sort_by_name" : "attendees_action_sort_by_company");
    }

    /** Typing filters the listed attendees. */
    @Override
    public boolean onQueryTextChange(String newText) {
        // The adapter is null until the first load, so typing before then filters nothing.
        if (personAdapter != null) {
            personAdapter.getFilter().filter(newText);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // false leaves the submit to SearchView's own handling; the list was already filtered
        // while typing.
        return false;
    }

    /** Loads the list by name; the handler shows it. */
    void reloadList() {
        sortByName = true;
        // sortByName is set before the thread starts, so the task sees the order. Each load runs
        // on a new thread.
        new Thread(new LoadAttendeesTask(this)).start();
    }

    /** Loads the grouped list, by company; the handler shows it. */
    void reloadGroupedList() {
        sortByName = false;
        new Thread(new LoadAttendeesTask(this)).start();
    }

    void applyAdapter(PersonAdapter adapter) {
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent();
        // getItem reads the filtered rows, so the position matches the row on screen.
        intent.putExtra("attendeeid", ((ListItem) personAdapter.getItem(position)).getId());
        Navigation.navigate(getActivity(), intent, Navigation.ATTENDEE_DETAIL, LocalizationManager.get("attendee_title_detail"));
    }

    View rootView() {
        return rootView;
    }

    Activity hostActivity() {
        return getActivity();
    }

    Context hostContext() {
        return getContext();
    }

    /** The bar above the list and its SearchView. */
    static class SearchBar {

        private final SearchView searchView;

        SearchBar(SearchView searchView) {
            this.searchView = searchView;
        }

        SearchView getSearchView() {
            return searchView;
        }
    }

    /**
     * The list's rows: section headers and notices (Strings) and attendees (ListItems); its
     * filter keeps the attendees whose search text holds the typed text, under their headers.
     * Headers and view types are TCListObjectAdapter's.
     */
    class PersonAdapter extends ListAdapters.TCListObjectAdapter {

        /** Shown when a picture does not come; 1 for none. */
        final int placeholderResource;
        private final Activity activity;
        private final List<Object> items;
        private List<Object> shown;

        PersonAdapter(Activity activity, ArrayList<Object> items, int placeholderResource) {
            super(activity, items, placeholderResource, false);
            this.activity = activity;
            this.items = items;
            // Starts as all rows. Only publishResults replaces it.
            this.shown = items;
            this.placeholderResource = placeholderResource;
        }

        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int position) {
            return shown.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Headers and notices are drawn by the base adapter.
            if (!(getItem(position) instanceof ListItem)) {
                return super.getView(position, convertView, parent);
            }
            View row = convertView == null ? activity.getLayoutInflater().inflate(R.layout.cell_attendee, parent, false) : convertView;
            ListItem person = (ListItem) getItem(position);
            ((TextView) row.findViewById(R.id.text)).setText(StringUtils.fullName(person.getTitle(), person.getValue()));
            ((TextView) row.findViewById(R.id.sub1)).setText(person.getSub2());
            ImageView image = row.findViewById(R.id.icon);
            // The callback gets this adapter, whose placeholderResource it can show when the
            // picture does not come.
            ImageLoader.load(image, person.getImageUrl(), new PersonImageCallback(this, image));
            // The picture takes the height of the texts beside it once they are measured.
            row.post(new ResizeHeightTask(this, image, row.findViewById(R.id.texts)));
            return row;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence text) {
                    // For example, rows [H1, Anna, Alex, H2, Bob] with "an" typed give [H1, Anna].
                    // H2 is dropped because Bob does not match.
                    List<Object> found = new ArrayList<>();
                    // Locale.ROOT makes case folding the same in every device language. Under a
                    // Turkish locale, for example, "I" would not lower to "i".
                    String wanted = text.toString().toLowerCase(Locale.ROOT);
                    Object header = null;
                    for (Object item : items) {
                        // Empty text gives back every row, headers and notices included.
                        if (wanted.isEmpty()) {
                            found.add(item);
                        } else if (!(item instanceof ListItem)) {
                            // Notices count as headers too. A later header replaces one that had
                            // no match, so a section with no matches shows no header.
                            header = item;
                        } else if (String.valueOf(((ListItem) item).getSearchText()).toLowerCase(Locale.ROOT).contains(wanted)) {
                            // A header stays above the first attendee it still has.
                            if (header != null) {
                                found.add(header);
                                header = null;
                            }
                            found.add(item);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = found;
                    results.count = found.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence text, FilterResults results) {
                    // Filter runs performFiltering off the main thread and this method on it, so
                    // shown changes only here, on the UI thread.
                    shown = (List<Object>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
    }
}
