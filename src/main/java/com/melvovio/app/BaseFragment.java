package com.melvovio.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * The base of the module screens.
 */
public class BaseFragment extends Fragment {

    /** The view made by the first onCreateView, handed back on later calls. */
    protected View rootView;
    /** Set when onCreateView hands back rootView again. */
    protected boolean viewReused;

    /**
     * A sign-in that succeeded starts the app again, so its start runs as the signed-in user.
     */
    public void handleActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && getActivity() != null) {
            startActivity(new Intent(getActivity(), TCActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    /**
     * The screen's result for the screen that opened it.
     */
    public void setResult(int resultCode, Intent data) {
        getActivity().setResult(resultCode, data);
    }

    /**
     * Back was pressed: true when the screen handled it itself.
     */
    public boolean goBack() {
        return false;
    }
}
