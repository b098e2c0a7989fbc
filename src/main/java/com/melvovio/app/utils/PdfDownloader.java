/*
 * Runs as an AsyncTask. doInBackground downloads the url and writes the body to a file named after
 * the url's last path segment, returning null on a non-200 reply or on any exception.
 * onPostExecute then runs on the main thread: it opens the file through PdfUtil or shows a
 * localized error toast, and closes the listener's screen in both cases.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.melvovio.app.utils.localization.LocalizationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a PDF into the app's external Download folder, hands it to the device's PDF viewer and
 * then tells the listener, whose screen has no more to do.
 */
public class PdfDownloader extends AsyncTask<Void, Void, File> {

    public interface PdfLoadFinishedListener {
        void closeScreen();
    }

    private final Context context;
    private final String url;
    private final PdfLoadFinishedListener listener;

    PdfDownloader(Context context, String url, PdfLoadFinishedListener listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected File doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // A later download with the same last segment overwrites the file of that name.
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), Uri.parse(url).getLastPathSegment());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(ApiClient.read(connection.getInputStream()));
            }
            return file;
        } catch (Exception e) {
            AppConfig.Dev.log("PdfDownloader", url + " failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file != null) {
            PdfUtil.view(context, file);
        } else {
            Toast.makeText(context, LocalizationManager.get("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
        }
        // This runs after success and failure alike, so the caller's screen closes after every
        // attempt.
        listener.closeScreen();
    }
}
