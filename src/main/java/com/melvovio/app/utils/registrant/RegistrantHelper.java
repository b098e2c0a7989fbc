/*
 * Looks up the registrant row whose id is the stored user id and whose eventid is the settings'
 * event, using either the given settings or the current AppSettings instance. The id getters read
 * that row's id, which equals the stored user id whenever a row is found.
 */
package com.melvovio.app.utils.registrant;

import android.content.Context;

import com.melvovio.app.utils.AppSettings;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.settings.EventSettings;

/**
 * The signed-in user's registrant row of an event; an empty row when there is none.
 */
public class RegistrantHelper {

    public static TCObject getRegistrant(Context context, AppSettings settings) {
        return MelvovioDatabase.queryFirstWhere("registrant", "id = ? AND eventid = ?",
                new String[]{EventSettings.getUserId(context), settings.getEventId()});
    }

    public static String getRegistrantId(Context context, AppSettings settings) {
        return getRegistrant(context, settings).get("id");
    }

    /** Of the current event. */
    public static TCObject getCurrentRegistrant(Context context) {
        return getRegistrant(context, AppSettings.getInstance());
    }

    public static String getCurrentRegistrantId(Context context) {
        return getCurrentRegistrant(context).get("id");
    }
}
