/*
 * Drives list display for an AttendeeListFragment on the looper of the thread that constructs it.
 * Message what 1, which AttendeeSearchTask sends after an import, reloads the data (grouped when
 * listMode is 1) and closes a showing progress dialog. Any other message applies the person
 * adapter, first running the search-view filter when there is query text. It then updates the
 * empty-state views and, when search is required, may warn that nothing was found.
 */
package com.melvovio.app.modules.attendees;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.localization.LocalizationManager;
import com.melvovio.app.views.DialogHelper;

class PersonListHandler extends Handler {

    final AttendeeListFragment owner;

    PersonListHandler(AttendeeListFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            if (1 == owner.listMode) {
                owner.reloadGroupedList();
            } else {
                owner.reloadList();
            }

            if (owner.progressDialog != null && owner.progressDialog.isShowing()) {
                owner.progressDialog.dismiss();
            }
        } else {
            // filter the list entries by the current search text
            if (owner.searchBar != null) {
                SearchView searchView = owner.searchBar.getSearchView();
                if (searchView != null) {
                    CharSequence searchViewText = searchView.getQuery();
                    // An empty query leaves the adapter unfiltered. Filtering runs apart, so the
                    // rest waits for its result: a second pass, marked by arg1 1, shows it.
                    if (searchViewText.length() > 0 && msg.arg1 == 0) {
                        owner.personAdapter.getFilter().filter(searchViewText, count -> obtainMessage(0, 1, 0).sendToTarget());
                        return;
                    }
                }
            }

            // Reached directly when there is no search view or no query, or on the second pass
            // after filtering, so the adapter shows the filtered results.
            owner.applyAdapter(owner.personAdapter);

            // An empty adapter shows the empty container without its image. When search is
            // required, the text prompts the user to start typing, in larger type, instead of
            // saying there are no items.
            if (owner.personAdapter.getCount() == 0) {
                owner.rootView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
                owner.rootView().findViewById(R.id.emptyimg).setVisibility(View.GONE);
                if (FeatureFlags.isSearchRequired(owner.eventId)) {
                    ((TextView) owner.rootView().findViewById(R.id.empty)).setText(LocalizationManager.get("attendees_label_start_typing"));
                    ((TextView) owner.rootView().findViewById(R.id.empty)).setTextSize(30);
                } else {
                    ((TextView) owner.rootView().findViewById(R.id.empty)).setText(LocalizationManager.get("attendee_label_no_items"));
                }
            } else {
                owner.rootView().findViewById(R.id.emptycontainer).setVisibility(View.GONE);
            }
            if (owner.progressDialog != null) {
                owner.progressDialog.dismiss();
            }

            if (FeatureFlags.isSearchRequired(owner.eventId)) {
                // The alert appears only when the local attendees table holds no rows and
                // skipNoResultsDialog is not set.
                if (!owner.skipNoResultsDialog && MelvovioDatabase.countAll("attendees") == 0) {
                    DialogHelper.showAlert(owner.hostActivity(), false, "", LocalizationManager.get("attendees_label_no_results"));
                }
            }
            // skipNoResultsDialog suppresses the alert for one pass only and is cleared here
            // afterwards.
            if (owner.skipNoResultsDialog) {
                owner.skipNoResultsDialog = false;
            }
        }
    }
}
