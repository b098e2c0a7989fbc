/*
 * Runs a registrant search against the API on a background thread, imports the results into local
 * tables and reports back through a RegistrantSearchListener. onPreExecute signals the start and
 * empties tmp_registrant on the UI thread. doInBackground sends eventid and search plus any extra
 * params to the endpoint (default "registrant/search") and imports each section of the reply. It
 * returns null for success or a message for failure, and onPostExecute routes that to
 * onSearchSuccess or onSearchFailed. The two-argument constructor leaves endpoint and params null.
 */
package com.melvovio.app.utils.registrant;

import android.app.Activity;
import android.os.AsyncTask;

import com.melvovio.app.listener.RegistrantSearchListener;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppSettings;
import com.melvovio.app.utils.DataImporter;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.database.MelvovioDatabase;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RegistrantSearchTask extends AsyncTask<String, Void, String> {
	
	RegistrantSearchListener callback;
	Activity activity;
	private String endpoint;
	private List<BasicNameValuePair> params;

	public RegistrantSearchTask(RegistrantSearchListener callback, Activity activity){
		this.callback = callback;
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		callback.onSearchStarted();
		// Runs on the UI thread before doInBackground, so rows from an earlier search are removed
		// before this search's request is sent.
		MelvovioDatabase.deleteRows("tmp_registrant", null, null);
	}
	
	@Override
	protected void onPostExecute(String s) { 
		super.onPostExecute(s);
		
		// doInBackground returns null only for a "200" reply. Any string, including the generic
		// fallback, counts as a failure message.
		if(s == null) {
			callback.onSearchSuccess();
		} else {
			callback.onSearchFailed(s);
		}

	}
	
	@Override
	protected String doInBackground(String... args) {
		List<NameValuePair> para = new ArrayList<>();
		para.add(new BasicNameValuePair("eventid", AppSettings.getInstance().getEventId()));
		// execute must be given at least the search text. args[0] is read before the try, so a
		// missing argument is not caught below.
		para.add(new BasicNameValuePair("search", args[0]));

		if(params != null){
			for(BasicNameValuePair b : params){
				para.add(b);
			}
		}
		

		try {
			
			// With a null activity no request is made, and the method falls through to the generic
			// failure message.
			if (activity != null) {
				String response;

				// The default is written back into the field, so a null or empty endpoint becomes
				// "registrant/search" from here on.
				if(StringUtils.isEmpty(endpoint))
					endpoint = "registrant/search";

				response = ApiClient.request(endpoint, para, activity);
				
				JSONObject obj = new JSONObject(response);
				
				// Status is compared as a string. "400" returns the server's error text, and any
				// other status falls through to the generic message.
				if (obj.getString("status").equals("200")) {

					if (obj.get("data") instanceof JSONObject) {
						JSONObject data = obj.getJSONObject("data");

						if (data.has("registrants") && data.get("registrants")instanceof JSONArray) {
							//parse registrants
							int j = 0;
							{
								JSONArray items = data.getJSONArray("registrants");
								for (j = 0; j < items.length(); j++) {
									DataImporter.importRegistrant(items.getJSONObject(j));
								}
							}
						}

						if (data.has("registrantcategories")) {
							String[] sr = new String[]{ "registrantid", "categoryid"};
							DataImporter.updateOrInsert(
									"registrantcategory",
									data.getJSONArray("registrantcategories"),
									"registrantid =? AND categoryid =?",
									sr
							);
						}
						if (data.has("registrantmetavalues")) {
							// Unlike the sections around it, meta values go through insertAll with
							// no match clause.
							DataImporter.insertAll("registrantmetavalue", data.getJSONArray("registrantmetavalues"));
						}  
						if (data.has("registranteseatingdata")) {
							String[] sr = new String[]{ "registrantid", "tableid", "seatnumber"};
							DataImporter.updateOrInsert("registranteseatingdata", data.getJSONArray("registranteseatingdata"),
									"registrantid =? AND tableid =? AND seatnumber=?",
									sr
							);
						}
					}
					else if (obj.get("data") instanceof JSONArray) {
						// parse array of registrant
						int j = 0;
						{
							JSONArray items = obj.getJSONArray("data");
							for (j = 0; j < items.length(); j++) {
								DataImporter.importRegistrant(items.getJSONObject(j));
							}
						}
					}

					return null;
				} else if (obj.getString("status").equals("400")) {
					return obj.getString("error");
				}
			}


		} catch (Exception e) {
			e.printStackTrace();
			// Any parse or network exception becomes the failure message, with a fixed text when
			// it has no message.
			return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Something went wrong";
		}

		return "Something went wrong";
	}

    public RegistrantSearchTask(RegistrantSearchListener callback, Activity activity, String endpoint, List<BasicNameValuePair> params){
    	this.callback = callback;
    	this.activity = activity;
	    this.endpoint = endpoint;
	    this.params = params;
    }

}
