/*
 * Builds a new list of the parameters sent with API calls: the OS name, the Android release string
 * and the stored user id.
 */
package com.melvovio.app.utils.request;

import android.content.Context;
import android.os.Build;

import com.melvovio.app.utils.settings.EventSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The parameters every API call sends.
 */
public class CommonParams {

    public static List<NameValuePair> get(Context context) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("os", "android"));
        params.add(new BasicNameValuePair("osversion", Build.VERSION.RELEASE));
        // This is empty when no user is signed in, since getUserId defaults to "".
        params.add(new BasicNameValuePair("userid", EventSettings.getUserId(context)));
        return params;
    }
}
