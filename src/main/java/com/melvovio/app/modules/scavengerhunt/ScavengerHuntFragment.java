/*
 * Lists a group's child groups or, when it has none, the group's catalog items that carry a
 * Scancode meta value, marking each item as scanned or not. Scanned codes live in a per-group
 * SharedPreferences file as one comma-joined string. A scan result is checked against the group's
 * codes, then flashed on its row, stored, queued for upload through ScavengerHuntSync, and
 * followed by a completion check. onActivityCreated must run first, because it sets groupId and
 * launcherId and builds the adapter that the scan, completion and flash paths all read.
 */
package com.melvovio.app.modules.scavengerhunt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DeviceUtil;
import com.melvovio.app.utils.FragmentHelper;
import com.melvovio.app.utils.IconUtil;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.NetworkUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.localization.LocalizationManager;
import com.melvovio.app.views.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScavengerHuntFragment extends BaseFragment {

    /**
     * Package-visible so ScanButtonListener can start the scanner with the same code that
     * onActivityResult matches.
     */
    static final int SCAN_REQUEST_CODE = 650;
    /**
     * Id of the info menu entry added in onCreateOptionsMenu and recognised in
     * onOptionsItemSelected.
     */
    private final int INFO_MENU_ID = 16;
    private String groupId;
    /**
     * Set when loadItems found child groups; it decides whether a row click opens a nested hunt or
     * a catalog detail.
     */
    private boolean showingGroups;
    private String launcherId;
    private TCObject launcher;
    /**
     * Replaced by each showGroups or showCatalogs call and null until loadItems runs, so
     * checkCompletion and flashScanned depend on loadItems having run.
     */
    private ScavangerAdapter adapter;

    /**
     * Items are ListItem objects; each row shows the title and a checked or trophy icon, depending
     * on whether the item's value is among this group's stored scans.
     */
    private class ScavangerAdapter extends ArrayAdapter<Object> {

        public ScavangerAdapter(Context context, List<Object> objects) {
            super(context, 0, objects);
        }

        // Returns the row view for the position if it is currently on screen
        public View getVisibleView(int position) {
            // Maps an adapter position to a child of the ListView: with first visible 10 and 5
            // children, last is 14, and position 12 becomes child index 2.
            int first = ScavengerHuntFragment.this.getListView().getFirstVisiblePosition();
            int last = first + ScavengerHuntFragment.this.getListView().getChildCount() - 1;
            if (position < first || position > last) {
                return null;
            }
            int child = position - first;
            return ScavengerHuntFragment.this.getListView().getChildAt(child);

        }

        /**
         * Linear scan comparing each item's value with the code; returns the first matching index,
         * or -1 when nothing matches.
         */
        public int positionOf(String code) {
            int count = getCount();
            for (int i = 0; i < count; i++) {
                ListItem item = (ListItem) getItem(i);
                if (item.getValue().equals(code))
                    return i;
            }
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = (ListItem) getItem(position);
            // A recycled row is reused as is, so every field below is reset to avoid keeping
            // another item's visibility or icon.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_tcobject_square, parent, false);
            }

            TextView name = convertView.findViewById(R.id.text);
            TextView sub1 = convertView.findViewById(R.id.sub1);
            TextView sub2 = convertView.findViewById(R.id.sub2);
            ImageView icon = convertView.findViewById(R.id.icon);

            name.setText(item.getTitle());
            sub1.setVisibility(View.GONE);
            sub2.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);

            // Reads the SharedPreferences file on each row bind, so newly stored scans show the
            // next time a row is drawn.
            if (isScanned(item.getValue())) {
                icon.setImageResource(R.drawable.scavenger_checked);
            } else {
                icon.setImageResource(R.drawable.scavenger_throphy);
            }
            return convertView;
        }
    }

    /**
     * The value column from the join (the item's Scancode) becomes the ListItem value, and that
     * value is what scans are matched against.
     */
    private void showCatalogs(List<TCObject> mEntryList) {

        List<Object> data = new ArrayList<>();

        for (TCObject entry : mEntryList) {
            ListItem listItem = new ListItem(entry.get("id"), entry.get("name", ""), entry.get("value", ""), null, null);
            data.add(listItem);
        }

        adapter = new ScavangerAdapter(getActivity(), data);
        setListAdapter(adapter);

    }

    private void showGroups(List<TCObject> list) {

        List<Object> data = new ArrayList<>();
        for (TCObject entry : list) {
            // Group rows carry an empty value and pass their image URL into the ListItem instead.
            ListItem listItem = new ListItem(entry.get("id"), entry.get("name"), "", null, entry.get("imageurl", ""));
            data.add(listItem);
        }

        adapter = new ScavangerAdapter(getActivity(), data);
        setListAdapter(adapter);
    }

    /**
     * Collects every Scancode meta value of the catalog items in this group and checks for an
     * exact match; a null code matches nothing.
     */
    private boolean hasScanCode(String code) {
        String query = String.format("%1$s %2$s %3$s %4$s %5$s %6$s %7$s %8$s", "SELECT metavalues.value",
                "FROM metavalues INNER JOIN catalog", "ON metavalues.parentType == 'catalog'", "AND metavalues.parentId = catalog.id",
                "INNER JOIN groupitems ON groupitems.itemid == catalog.id",
                "WHERE LOWER(groupitems.itemtable) == 'catalog'", "AND groupitems.groupid == '%1$s'",
                "AND (metavalues.name == 'Scancode' OR metavalues.name == 'scancode')");

        // The first format copies its arguments verbatim, so the literal %1$s placeholder survives
        // into the template and this second format puts groupId there.
        query = String.format(query, groupId);
        List<TCObject> results = MelvovioDatabase.rawQueryList(query);

        for (TCObject e : results) {
            String val = e.get("value");
            if (val.equals(code))
                return true;
        }
        return false;
    }


    /**
     * Runs the same group-code query as hasScanCode, but first refuses codes already stored.
     * onActivityResult calls it only after hasScanCode succeeded, so false there means already
     * scanned.
     */
    private boolean canScan(String code) {
        if (isScanned(code)) return false;


        String query = String.format("%1$s %2$s %3$s %4$s %5$s %6$s %7$s %8$s", "SELECT metavalues.value",
                "FROM metavalues INNER JOIN catalog", "ON metavalues.parentType == 'catalog'", "AND metavalues.parentId = catalog.id",
                "INNER JOIN groupitems ON groupitems.itemid == catalog.id",
                "WHERE LOWER(groupitems.itemtable) == 'catalog'", "AND groupitems.groupid == '%1$s'",
                "AND (metavalues.name == 'Scancode' OR metavalues.name == 'scancode')");

        query = String.format(query, groupId);
        List<TCObject> results = MelvovioDatabase.rawQueryList(query);

        for (TCObject e : results) {
            String val = e.get("value");
            if (val.equals(code))
                return true;
        }
        return false;
    }

    private void showSplashOnce() {
        // The file name has no group or launcher id, so the splash is shown once for all hunts.
        // The flag flips only when a splash URL actually existed and was shown.
        SharedPreferences sp = getActivity().getSharedPreferences(ScavengerHuntFragment.class.toString(), Context.MODE_PRIVATE);

        if (sp.getBoolean("first", true) && launcher.has("splashscreenurl")) {
            Intent intent = new Intent(getActivity(), Gallery.class);
            intent.putExtra("urls", launcher.get("splashscreenurl"));
            intent.putExtra("showClose", true);
            startActivity(intent);
            sp.edit().putBoolean("first", false).commit();
        }
    }

    private String getSourceType() {
        // "group" for a nested hunt opened from a group row, "launcher" for the top level.
        return getArguments().getBoolean("isNested", false) ? "group" : "launcher";
    }

    private String getSourceId() {
        String sourceId;
        // Each nested call also tracks a "group" event as a side effect, so onResume,
        // checkCompletion and onActivityResult each log one.
        if (getArguments().getBoolean("isNested", false)) {
            sourceId = groupId;
            Analytics.Tracker.track("group", groupId);
        } else {
            sourceId = getArguments().getString("launcherid", null);
        }
        return sourceId;
    }


    // Scanned codes are stored per group
    private SharedPreferences getScanPrefs() {
        // The file name is the class string with groupId appended, which keeps each group's scans
        // apart.
        return getActivity().getSharedPreferences(
                ScavengerHuntFragment.class.toString() + groupId, Context.MODE_PRIVATE
        );
    }

    /**
     * The hunt counts as complete when the number of stored scans equals the number of rows in the
     * adapter.
     */
    private void checkCompletion() {
        SharedPreferences sharedPreferences = getScanPrefs();
        String storedScans = sharedPreferences.getString("scans", "");
        boolean isComplete = sharedPreferences.getBoolean("isScavengerHuntCompleted", false);
        // Stored strings start with a comma (",a,b"), so split gives an empty first element, which
        // the next line drops; remove("") deletes only one empty entry.
        List<String> scans = new ArrayList<>(Arrays.asList(storedScans.split(",")));
        scans.remove("");

        TCObject scavengerhunt = MelvovioDatabase.queryFirstByKey("scavengerhunt", "launcherid", launcherId);
        // The congratulations screen or alert appears on every call while complete, including each
        // time the fragment is recreated. The flag below limits only the completion flag write and
        // its analytics event.
        if (scans.size() == adapter.getCount()) {
            if (scavengerhunt.has("congratulationsurl")) {
                Intent intent = new Intent();
                String url = scavengerhunt.get("congratulationsurl");
                // A URL without a query gets "?appid=…&deviceid=…"; one that already has "?" gets
                // "&appid=…" instead.
                url += (url.contains("?") ? "&" : "?") + "appid=" + AppConfig.appId + "&deviceid=" + DeviceUtil.getDeviceId(getActivity());
                intent.putExtra("url", url);
                Navigation.navigate(getActivity(), intent, Navigation.WEB_VIEW, "");
            } else if (scavengerhunt.has("congratulationstext")) {
                DialogHelper.showAlert(getActivity(), false, "", scavengerhunt.get("congratulationstext"));
            }

            if (!isComplete) {
                sharedPreferences.edit().putBoolean("isScavengerHuntCompleted", true).commit();
                Analytics.Tracker.track("scavengerhuntcomplete", getSourceType(), getSourceId(), groupId);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.Tracker.track(getSourceType(), getSourceId());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ListItem item = (ListItem) l.getItemAtPosition(position);

        // A group row opens this same screen nested under the group. A catalog row opens that
        // item's detail by id.
        if (showingGroups) {
            Intent intent = new Intent();
            intent.putExtra("groupid", item.getId());
            intent.putExtra("isNested", true);
            intent.putExtra("launcherid", launcherId);
            Navigation.navigate(getActivity(), intent, Navigation.SCAVENGER_HUNT, item.getTitle());
        } else {
            Intent intent = new Intent();
            intent.putExtra("id", item.getId());
            Navigation.navigate(getActivity(), intent, Navigation.CATALOG_DETAIL, LocalizationManager.get("catalog_title_detail"));
        }
    }

    /**
     * Child groups take precedence, so only a group with no subgroups lists catalog items. "+0"
     * makes order_value sort numerically, descending, with ties broken by case-insensitive name.
     */
    public void loadItems() {
        List<TCObject> groups =
                MelvovioDatabase.queryList(
                        "groups", "parentid", groupId, "order_value +0 DESC, name COLLATE NOCASE"
                );

        if (groups.size() > 0) {
            showingGroups = true;
            showGroups(groups);
        } else {
            // Same two-step format as hasScanCode: the literal placeholder is filled with groupId
            // afterwards. Only items with a Scancode or scancode meta value appear.
            String query =
                    String.format(
                            "%1$s %2$s %3$s %4$s %5$s %6$s %7$s", "SELECT catalog.*, metavalues.value",
                            "FROM catalog INNER JOIN groupitems ON groupitems.itemid == catalog.id",
                            "INNER JOIN metavalues ON metavalues.parentType == 'catalog' AND metavalues.parentId = catalog.id",
                            "WHERE LOWER(groupitems.itemtable) == 'catalog'", "AND groupitems.groupid == '%1$s'",
                            "AND (metavalues.name == 'Scancode' OR metavalues.name == 'scancode')",
                            "ORDER BY catalog.order_value +0 DESC, catalog.name COLLATE NOCASE"
                    );

            query = String.format(query, groupId);
            showCatalogs(MelvovioDatabase.rawQueryList(query));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == INFO_MENU_ID) {
            // Reloads the launcher before reading its splash URL for the gallery.
            launcher = MelvovioDatabase.queryFirstByKey("launchers", "id", launcherId);
            Intent intent = new Intent(getActivity(), Gallery.class);
            intent.putExtra("urls", launcher.get("splashscreenurl"));
            intent.putExtra("showClose", true);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    public void flashScanned(String code) {
        // Exits quietly when the code has no row or its row is off screen; off-screen rows show
        // the checked icon when getView next binds them.
        int position = adapter.positionOf(code);
        if (position == -1)
            return;

        View rowView = adapter.getVisibleView(position);
        if (rowView == null)
            return;

        // Posting defers the animation to the row view's message queue instead of running it
        // inside the result callback.
        rowView.post(new RevealCheckRunnable(this, rowView));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Every creation of this fragment also starts a background upload of scans still queued.
        ScavengerHuntSync.startSync(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentHelper.apply(
                this,
                FragmentHelper.build("92", "list", null)
        );

        // Must precede showSplashOnce, loadItems and checkCompletion, which read launcher, groupId
        // and launcherId.
        groupId = getArguments().getString("groupid");
        launcherId = getArguments().getString("launcherid");
        launcher = MelvovioDatabase.queryFirstByKey("launchers", "id", launcherId);

        TextView description = getView().findViewById(R.id.description);

        if (launcher.has("description")) {
            description.setText(launcher.get("description"));
        } else {
            description.setVisibility(View.GONE);
        }

        showSplashOnce();

        ImageView addButton = getView().findViewById(R.id.add_button);
        addButton.setVisibility(View.VISIBLE);

        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.getPaint().setColor(ThemeColors.getColor("navbarColor"));

        // Only a white navbar swaps the button image for the QR drawable tinted with
        // navigationColor; otherwise the layout's own image stays.
        if (ThemeColors.getColor("navbarColor") == Color.WHITE) {
            Drawable icon = IconUtil.getTintedDrawable(getActivity(), R.drawable.icon_qr, ThemeColors.getColor("navigationColor"));
            addButton.setImageDrawable(icon);
        }

        addButton.setBackgroundDrawable(oval);

        addButton.setContentDescription(LocalizationManager.get("general_action_scan"));
        addButton.setOnClickListener(new ScanButtonListener(this));

        loadItems();
        checkCompletion();
    }

    @Override
    public View onCreateView(LayoutInflater infl, ViewGroup container, Bundle savedInstanceState) {

        // Reuse the already inflated view, detaching it from its old parent
        if (NetworkUtil.isNull(rootView)) {
            rootView = infl.inflate(R.layout.fragment_scavenger_hunt, container, false);
        } else {
            // Removing the view from an old parent it still has avoids the error of adding a view
            // that already has a parent.
            viewReused = true;
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    /**
     * Appends ",code" with commas stripped, then queues an upload with the launcher's event id and
     * the matching item's id. The item lookup relies on the code being in the adapter, which
     * hasScanCode checked.
     */
    private void recordScan(String code) {
        SharedPreferences sharedPreferences = getScanPrefs();
        String values = sharedPreferences.getString("scans", "");
        // Example: empty storage then "a" gives ",a", then "b" gives ",a,b".
        sharedPreferences.edit().putString("scans", values + "," + code.replace(",", "")).commit();
        int position = adapter.positionOf(code);
        ListItem item = (ListItem) adapter.getItem(position);
        ScavengerHuntSync.enqueueScan(getActivity(), launcher.get("eventid"), item.getId());
    }

    private boolean isScanned(String code) {
        // Strips commas the same way recordScan did, so the lookup compares against the stored
        // form.
        code = code.replace(",", "");
        SharedPreferences sharedPreferences = getScanPrefs();
        String storedScans = sharedPreferences.getString("scans", "");
        List<String> scans = new ArrayList<>(Arrays.asList(storedScans.split(",")));
        scans.remove("");
        return scans.contains(code);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reads the launcher from the arguments itself instead of relying on fields set in
        // onActivityCreated.
        launcherId = getArguments().getString("launcherid");
        launcher = MelvovioDatabase.queryFirstByKey("launchers", "id", launcherId);
        super.onCreateOptionsMenu(menu, inflater);

        // The info entry exists only when the launcher has a splash URL, which is what its handler
        // opens.
        if (launcher.has("splashscreenurl")) {
            MenuItem item = menu.add(0, INFO_MENU_ID, 0, LocalizationManager.get("scavengerhunt_action_info"));
            item.setIcon(
                    IconUtil.getTintedDrawable(getActivity(), R.drawable.ic_info, ThemeColors.getColor("navigationColor"))
            );
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String code;

        // resultCode is not checked; a null data intent is ignored. A valid, unscanned code is
        // flashed, recorded and then counted, so checkCompletion sees the new scan.
        if (requestCode == SCAN_REQUEST_CODE) {
            if (data != null) {
                code = data.getStringExtra("SCAN_RESULT");
                Analytics.Tracker.track(
                        "scannedscavengerhunt",
                        getSourceType(), getSourceId(), code
                );

                if (hasScanCode(code)) {
                    if (canScan(code)) {
                        flashScanned(code);
                        recordScan(code);
                        checkCompletion();
                    } else {
                        Toast.makeText(getActivity(), LocalizationManager.get("scavengerhunt_label_already_scanned"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), LocalizationManager.get("scavengerhunt_label_no_results_for_this_code"), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
