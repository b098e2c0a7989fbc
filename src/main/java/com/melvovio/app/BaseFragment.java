package com.melvovio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.permissions.RequestPermissionObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the module screens.
 */
public class BaseFragment extends Fragment {

    /** The view made by the first onCreateView, handed back on later calls. */
    public View rootView;
    /** Set when onCreateView hands back rootView again. */
    protected boolean viewReused;
    /** The permission requests the screen waits on (TCActivity hands it their results). */
    public List<RequestPermissionObject> permissionRequests = new ArrayList<>();

    /**
     * A sign-in that succeeded starts the app again, so its start runs as the signed-in user.
     */
    public void handleActivityResult(int resultCode, Intent data) {
        // Only a successful sign-in restarts. A cancelled one leaves the screen as it is, and a
        // detached fragment starts nothing.
        if (resultCode == Activity.RESULT_OK && getActivity() != null) {
            // FLAG_ACTIVITY_CLEAR_TOP closes the activities above a TCActivity already in the
            // task, so a second TCActivity does not stack on top of the old one.
            startActivity(new Intent(getActivity(), TCActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    /**
     * The fragment's context, null while it is not attached.
     */
    public Context getContextOrNull() {
        return getContext();
    }

    /**
     * The screen's result for the screen that opened it.
     */
    public void setResult(int resultCode, Intent data) {
        // Call only while attached: getActivity() is null otherwise.
        getActivity().setResult(resultCode, data);
    }

    /**
     * Back was pressed: true when the screen handled it itself.
     */
    public boolean goBack() {
        // The default false leaves back to the activity.
        return false;
    }

    /**
     * The screen's list: the ListView with id android.R.id.list in its view.
     */
    public ListView getListView() {
        // Needs the view to exist: getView() is null before onCreateView returns and after the
        // view is destroyed.
        return getView().findViewById(android.R.id.list);
    }

    /**
     * Shows the adapter in the screen's list; a tap on a row goes to onListItemClick.
     */
    public void setListAdapter(ListAdapter adapter) {
        final ListView list = getListView();
        list.setAdapter(adapter);
        // Each call replaces the list's click listener. The ListView passed on is always this
        // list.
        list.setOnItemClickListener((parent, view, position, id) -> onListItemClick(list, view, position, id));
    }

    /**
     * A row of the screen's list was tapped.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }
}
