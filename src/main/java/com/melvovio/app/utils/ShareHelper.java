package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ShareHelper {

    /**
     * Lets the user pick an app to share the message with, the url added when the message does
     * not hold it yet, and the image when one is given.
     */
    public static void share(Context context, String message, Uri image, String chooserTitle, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // A null url leaves the message as it is; the contains check keeps the url from appearing
        // twice.
        intent.putExtra(Intent.EXTRA_TEXT, url == null || message.contains(url) ? message : message + "\n" + url);
        if (image != null) {
            intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, image);
        }
        // The chooser shows every time, so no default app is used.
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }
}
