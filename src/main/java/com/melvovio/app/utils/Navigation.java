package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.TCActivity;

/**
 * Opens a module's screen: a TCActivity holding the fragment class that the screen names. A
 * screen whose class is not part of this build opens as TCActivity's plain titled screen.
 */
public class Navigation {

    /**
     * TCActivity loads these class names from the "clazz" extra. Renaming a class means changing
     * its string here.
     */
    public static final String ATTENDEE_DETAIL = "com.melvovio.app.modules.attendees.AttendeeInfoFragment";
    public static final String SCAVENGER_HUNT = "com.melvovio.app.modules.scavengerhunt.ScavengerHuntFragment";
    public static final String WEB_VIEW = "com.melvovio.app.modules.web.WebViewFragment";
    public static final String MODULE_FAVORITES = "com.melvovio.app.modules.favorites.ui.FavoritesListFragment";
    public static final String SCANNER = "com.melvovio.app.modules.scanner.ScannerFragment";
    public static final String SEND_MESSAGE = "com.melvovio.app.modules.messages.SendMessageFragment";
    public static final String CONVERSATION = "com.melvovio.app.modules.messages.ConversationFragment";
    public static final String NOTES = "com.melvovio.app.modules.notes.NotesFragment";
    public static final String CATALOG_DETAIL = "com.melvovio.app.modules.catalog.CatalogDetailFragment";
    public static final String INFO = "com.melvovio.app.modules.info.InfoFragment";
    public static final String RATINGS_DETAIL = "com.melvovio.app.modules.ratings.RatingsDetailFragment";

    /** How a screen opens: Activity, in a TCActivity of its own. */
    public enum OpenType { Activity }

    /**
     * Opens the screen as the type says, titled when titled is set.
     */
    public static void open(Activity activity, Intent extras, String screen, String title, OpenType type, boolean titled) {
        // When titled is false, the screen gets a null title.
        navigate(activity, extras, screen, titled ? title : null);
    }

    public static void navigate(Activity activity, Intent extras, String screen, String title) {
        activity.startActivity(intent(activity, extras, screen, title));
    }

    public static void navigateForResult(Activity activity, Intent extras, String screen, String title, int requestCode) {
        activity.startActivityForResult(intent(activity, extras, screen, title), requestCode);
    }

    /**
     * Closes the fragment's screen, the TCActivity that holds it.
     */
    public static void close(Fragment fragment) {
        // Finishes the whole activity, so use it only for the fragment that is the activity's own
        // screen.
        fragment.getActivity().finish();
    }

    /**
     * Opens the module's screen; from outside an activity, in a new task.
     */
    public static void openModule(Context context, Intent extras, String screen, String title) {
        Intent intent = intent(context, extras, screen, title);
        // Starting an activity from a context that is not an Activity needs NEW_TASK, or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Takes the screen away from its activity; the activity's own screen closes the activity.
     */
    public static void removeFragment(Fragment fragment) {
        // The fragment in R.id.container is the activity's own screen; removing it would leave an
        // empty activity, so the activity finishes. A fragment that is not added is left alone.
        if (fragment.isAdded() && fragment.getId() == R.id.container) {
            close(fragment);
        } else if (fragment.isAdded()) {
            fragment.getParentFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    static Intent intent(Context activity, Intent extras, String screen, String title) {
        Intent intent = new Intent(activity, TCActivity.class);
        // Only the extras are copied; the action, data and flags of extras are not.
        if (extras != null && extras.getExtras() != null) {
            intent.putExtras(extras.getExtras());
        }
        // Put after the copied extras, so these win over extras keys named clazz or title.
        intent.putExtra("clazz", screen);
        intent.putExtra("title", title);
        return intent;
    }
}
