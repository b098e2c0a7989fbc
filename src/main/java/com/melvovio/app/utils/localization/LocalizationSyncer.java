/*
 * Pulls localization rows from the "getApplocalizations" API, merges them into the Localizations
 * table, then reads back the map for one event and language. loadFromNetwork wraps fetchAndStore
 * in a Maybe. Errors inside the fetch are logged rather than emitted. The Maybe succeeds with a
 * "network"-tagged cache only when the map read afterwards is non-empty. getLastTimestamp finds
 * the newest stored timestampupdated for the language, and the request carries it as
 * lastsynctimestamp. All rows of one response are written in a single transaction.
 */
package com.melvovio.app.utils.localization;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.localization.LocalizationManager.LocalizationCache;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import io.reactivex.Maybe;

/**
 * Responsible for loading localization data from network API.
 * Handles API calls and timestamp management.
 */
class LocalizationSyncer {

    /**
     * Load localization from network API, store it and emit the stored data if any.
     */
    public Maybe<LocalizationCache> loadFromNetwork(String appId, String eventId, String languageId, String locale) {
        // Nothing runs until subscription, and each subscriber triggers its own API call and
        // database write.
        return Maybe.create(emitter -> {
            fetchAndStore(appId, languageId, locale);

            // This read happens whether or not fetchAndStore stored anything, so a failed fetch
            // still emits whatever this lookup finds.
            HashMap<String, String> localizationMap = LocalizationManager.getLocalizationMap(eventId, languageId);

            // A null or empty map ends the Maybe with no value, so the observer gets only
            // onComplete.
            if (localizationMap != null && !localizationMap.isEmpty()) {
                LocalizationCache data = new LocalizationCache(eventId, languageId, locale, localizationMap);
                data.source = "network";
                emitter.onSuccess(data);
            }
            // After onSuccess the emitter is already finished, so this call only ends the Maybe
            // when no value was emitted.
            emitter.onComplete();
        });
    }

    /**
     * Fetch localization data from API and store it in database.
     * Sends the last known update timestamp, if any, and updates or inserts the returned rows.
     */
    static void fetchAndStore(String appId, String languageId, String locale) {
        Context context = TCApplication.getInstance().getApplicationContext();

        ArrayList<NameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("appid", appId));
        para.add(new BasicNameValuePair("lang", locale));
        // The result is "" when the language has no rows or the query fails, so the first sync
        // sends no lastsynctimestamp parameter.
        String lastTimestampUpdated = getLastTimestamp(context, languageId);
        if (!StringUtils.isEmpty(lastTimestampUpdated)) {
            para.add(new BasicNameValuePair("lastsynctimestamp", lastTimestampUpdated));
        }
        
        String response = ApiClient.request("getApplocalizations", para, context);
        
        try {
            JSONObject jsonObject = new JSONObject(response);
            // optJSONObject gives null when "data" is missing, so the next line throws. The catch
            // below logs it and nothing is stored.
            JSONObject data = jsonObject.optJSONObject("data");

            JSONArray jsonArray = data.getJSONArray("localization");
            if (jsonArray == null || jsonArray.length() <= 0) {
                AppConfig.Dev.log("Localization", "No localization from API");
                return;
            }
            LocalizationDatabase database = LocalizationDatabase.getInstance(context);

            // If any row throws, markTransactionSuccessful is skipped, and endTransaction then
            // rolls back every row of this response.
            database.beginTransaction();
            try {
                int length = jsonArray.length();
                for (int index = 0; index < length; index++) {
                    JSONObject localization = jsonArray.getJSONObject(index);
                    String itemEventId = localization.optString("event_id");
                    // A missing event_id reads as "" from optString, and it is kept as "" so that
                    // the row takes the app-wide branch below.
                    if (StringUtils.isEmpty(itemEventId)) {
                        itemEventId = "";
                    }
                    String itemLanguageId = localization.optString("language_id");
                    String itemKey = localization.optString("key");

                    ContentValues values = new ContentValues();
                    values.put("event_id", itemEventId);
                    values.put("language_id", itemLanguageId);
                    values.put("key", itemKey);
                    values.put("value", localization.optString("value"));
                    // This per-row timestamp is what getLastTimestamp picks up on the next sync.
                    values.put("timestampupdated", localization.optString("timestampupdated"));

                    // App-wide rows, which have an empty event_id, are matched on language and key
                    // among the app-wide rows only. Event rows also match on event_id.
                    if (StringUtils.isEmpty(itemEventId)) {
                        // For example, a row with language_id "2", key "title" and an empty
                        // event_id updates the app-wide row for language 2 and "title" whose
                        // event_id is NULL, '' or '0'. When no row matches, updateOrInsert inserts
                        // it as a new row.
                        database.updateOrInsert(
                                "Localizations",
                                values,
                                "language_id =? AND key =? AND (event_id IS NULL OR event_id = '' OR event_id = '0')",
                                new String[]{itemLanguageId, itemKey}
                        );
                    } else {
                        database.updateOrInsert(
                                "Localizations",
                                values,
                                "language_id =? AND key =? AND event_id =?",
                                new String[]{itemLanguageId, itemKey, itemEventId}
                        );
                    }
                }
                database.markTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            AppConfig.Dev.log("Localization", "Error while getting & storing the localization : " + e.getMessage());
        }
    }

    /**
     * Orders by DATETIME(timestampupdated) descending so the first row is the newest. Values
     * SQLite cannot parse become NULL and sort last. Returns "" when there is no row or the query
     * throws.
     */
    private static String getLastTimestamp(Context context, String languageId) {
        try {
            Cursor cursor = LocalizationDatabase.getInstance(context)
                .query("SELECT * FROM Localizations WHERE language_id = ? ORDER BY DATETIME(timestampupdated) DESC", new String[]{languageId});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String timestamp = cursor.getString(cursor.getColumnIndex("timestampupdated"));
                    cursor.close();
                    return timestamp;
                } else {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            AppConfig.Dev.log("Localization", "Error while getting last timestamp : " + e.getMessage());
        }
        return "";
    }
}
