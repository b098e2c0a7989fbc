/*
 * Runs a remote attendee search for the owner fragment's event and stores the results locally,
 * then signals the fragment's list handler. run builds the request parameters from the event,
 * search text, locale, user and any selected group filter, and posts them to attendees/search. It
 * imports each returned attendee and any metavalues inside one database transaction. It then sends
 * message 1 to listHandler whether or not the request or import succeeded, so the list reloads and
 * the progress dialog closes in every case.
 */
package com.melvovio.app.modules.attendees;

import android.content.Context;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DataImporter;
import com.melvovio.app.utils.DeviceUtil;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.AppConfig.Dev;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background task performing remote attendee search and data import.
 */
class AttendeeSearchTask implements Runnable {

    final AttendeeQueryListener owner;
    final String searchText;

    AttendeeSearchTask(AttendeeQueryListener owner, String searchText) {
        this.owner = owner;
        this.searchText = searchText;
    }

    @Override
    public void run() {
        JSONObject data = null;
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", owner.fragment.eventId));
        params.add(new BasicNameValuePair("search", searchText));
        params.add(new BasicNameValuePair("lang", DeviceUtil.getLocaleCode(owner.fragment.hostContext(), owner.fragment.eventId)));
        params.add(new BasicNameValuePair("userid", com.melvovio.app.utils.settings.EventSettings.getUserId(owner.fragment.hostContext())));

        // The multiple-choice selection is a comma-joined string. A leading comma is dropped and
        // every "group:" prefix removed, so ",group:3,group:7" becomes "group:3,group:7" and then
        // "3,7".
        String selected = owner.fragment.hostActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", "");
        if (selected.startsWith(",")) {
            selected = selected.replaceFirst(",", "");
        }

        if (!selected.equals("")) {
            params.add(new BasicNameValuePair("groupids", selected.replaceAll("group:", "")));
        }

        // Send request and import attendees
        String response = ApiClient.request("attendees/search", params, owner.fragment.hostContext());

        // An empty response skips the import entirely but still falls through to the reload
        // message below.
        if (!response.isEmpty()) {
            try {
                MelvovioDatabase.beginTransaction();
                JSONObject responseJson = new JSONObject(response);
                data = responseJson.getJSONObject("data");

                JSONArray entries = data.getJSONArray("attendees");
                for (int i = 0; i < entries.length(); i++) {
                    // The per-entry try keeps one malformed attendee from aborting the rest of the
                    // batch.
                    try {
                        DataImporter.importAttendee(entries.getJSONObject(i), false);
                    } catch (Exception e) {
                        Dev.log("AttendeeList", "Error while parsing the attendee 1 : " + e.getMessage());
                    }
                }

                // sync metadata
                JSONArray metaValueArray = data.optJSONArray("metavalues");
                if(metaValueArray != null && metaValueArray.length() > 0){
                    DataImporter.importTable("metavalues", metaValueArray);
                }
                // Reached only when the whole response parses, so a failure before this leaves the
                // transaction to be ended in finally without being marked successful.
                MelvovioDatabase.markTransactionSuccessful();

            } catch (Exception e) {
                Dev.log("AttendeeList", "Error while parsing the attendee 2 : " + e.getMessage());
            } finally {
                MelvovioDatabase.endTransaction();
            }
        }

        owner.fragment.listHandler.sendEmptyMessage(1);
    }
}
