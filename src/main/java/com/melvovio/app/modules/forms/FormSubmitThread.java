/*
 * Sends each stored "formsubmission" row to the server on a background thread and deletes a row
 * only once the server accepts it, so failed rows stay queued for a later run. Rows with a lead
 * code go to "leadform/submit" and are judged by the JSON "status"; the others go to "submitForm"
 * and are judged by the response text. The Activity constructor lets lead form error responses
 * reach SubmitResponseRunnable on the UI thread, while the Context constructor leaves activity
 * null so those responses are dropped.
 */
package com.melvovio.app.modules.forms;

import android.app.Activity;
import android.content.Context;

import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.DeviceUtil;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.settings.EventSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FormSubmitThread extends Thread {

	private Context context;
	Activity activity;

	public FormSubmitThread(Context context){
		this.context = context;
	}

	@Override
	public void run() {
		super.run();

		String result;
		List<NameValuePair> nameValuePairs;
		List<TCObject> formsubmits = MelvovioDatabase.listAllOf("formsubmission");
		JSONObject jObj;
		for(TCObject formsubmission : formsubmits){
			nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("appid", AppConfig.appId));
			nameValuePairs.add(new BasicNameValuePair("formid", formsubmission.get("formid")));
			nameValuePairs.add(new BasicNameValuePair("deviceid", DeviceUtil.getDeviceId(context)));
			nameValuePairs.add(new BasicNameValuePair("fields", formsubmission.get("json")));
			// If a login is required, include the user id with the form data.
			boolean bLoginRequired = EventSettings.isLoginRequired( context );
			if( bLoginRequired == true )
			{
				String strUserID = EventSettings.getUserId( context );
				nameValuePairs.add( new BasicNameValuePair("userid", strUserID) );
			}

			String leadCode = formsubmission.getOrDefault("leadcode","");
			if(!leadCode.equals("")) {
				nameValuePairs.add(new BasicNameValuePair("leadcode", leadCode));
				result = ApiClient.request("leadform/submit", nameValuePairs, context);
				try {
					jObj = new JSONObject(result);
					String status = jObj.getString("status");
					// Only the status "200" removes the row; any other status leaves it queued.
					if(status.equals("200")){
						MelvovioDatabase.deleteWhereEquals("formsubmission", "id", formsubmission.get("id"));
						Analytics.Tracker.track(
								"submittedform",
								"form",
								formsubmission.get("id"));
						continue;
					}
					// Without an activity an error response is not shown anywhere and the loop
					// moves to the next row.
					if (activity == null) continue;
					try {
						activity.runOnUiThread(new SubmitResponseRunnable(this, jObj));
					} catch (Exception ex) {
						continue;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				result = ApiClient.request("submitForm", nameValuePairs, context);

				// A non-empty response that does not start with "ERROR" counts as success. A
				// failure stops the loop, so later rows wait for the next run, whereas lead form
				// failures do not stop it.
				if (!result.trim().startsWith("ERROR") && !result.equals("")) {
					MelvovioDatabase.deleteWhereEquals("formsubmission", "id", formsubmission.get("id"));
				} else {
					break;
				}
			}
		}
	}

	public FormSubmitThread(Activity activity) {
		super();
		this.activity = activity;
		// The application context is kept for the API request, device id and settings lookups.
		this.context = activity.getApplicationContext();
	}
}
