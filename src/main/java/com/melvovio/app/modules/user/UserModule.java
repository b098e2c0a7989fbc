package com.melvovio.app.modules.user;

import android.content.Context;

import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.favorites.ui.FavoritesDatabase;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.registrant.RegistrantHelper;

/**
 * The signed-in user: their registrant row in the current event.
 */
public class UserModule {

    /** The signed-in user's registrant row; empty when there is none. */
    public static TCObject getRegistrant(Context context) {
        return RegistrantHelper.getCurrentRegistrant(context);
    }

    /** The signed-in user's id on the badge platform, or null. */
    public static String getExternalId(Context context) {
        return getRegistrant(context).get("externalid");
    }

    /** The email of the signed-in user's (userId's) registrant row in the current event, or null. */
    public static String getEmail(String userId) {
        return getRegistrant(TCApplication.getInstance()).get("email");
    }

    /**
     * The user's email address (EventSettings) changed: the favorites are all sent again, for the
     * new address.
     */
    public static void onEmailChanged(Context context) {
        // Everything is marked first, so the sync sends every favorite rather than only recent
        // changes. The sync reads the new address when its thread runs.
        FavoritesDatabase.markAllUnsynced();
        // The application context is passed because the sync thread may outlive the caller.
        ApiClient.syncFavorites(context.getApplicationContext());
    }
}
