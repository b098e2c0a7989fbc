package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Actions that leave the screen: a web page, a phone call.
 */
public class ActionUtils {

    /**
     * Opens the url in the app's web view, titled with the title.
     */
    public static void openUrl(Fragment fragment, String url, String title) {
        Intent intent = new Intent();
        intent.putExtra("url", url);
        Navigation.navigate(fragment.getActivity(), intent, Navigation.WEB_VIEW, title);
    }

    /**
     * Opens the phone's dialer with the number, for the user to place the call (so the app needs
     * no call permission, and the fragment none of its results).
     */
    public static void call(Activity activity, String phoneNumber, Fragment fragment) {
        // Uri.encode keeps characters such as '#' from cutting the number short. ACTION_DIAL needs
        // no call permission.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phoneNumber))));
    }
}
