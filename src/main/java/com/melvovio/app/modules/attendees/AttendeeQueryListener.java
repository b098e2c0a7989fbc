/*
 * Starts an attendee search each time a query is submitted in the SearchView; typing alone does
 * nothing.
 */
package com.melvovio.app.modules.attendees;

import androidx.appcompat.widget.SearchView;

import com.melvovio.app.utils.database.MelvovioDatabase;

class AttendeeQueryListener implements SearchView.OnQueryTextListener {
    final AttendeeListFragment fragment;

    AttendeeQueryListener(AttendeeListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        //Search
        fragment.searchQuery = query;
        fragment.progressDialog.show();

        //Delete current results
        String[] args = {"0"};
        // Only rows whose meetingAttendee is '0' or NULL are removed, so meeting attendees stay in
        // the table across searches.
        MelvovioDatabase.getDatabase().delete(
                "attendees", "meetingAttendee =? OR meetingAttendee IS NULL", args);

        //Search in the background
        new Thread(new AttendeeSearchTask(this, query)).start();

        // Returning false lets the SearchView also carry out its default submit action.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
