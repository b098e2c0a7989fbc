package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import java.io.File;

public class PdfUtil {

    /** The FileProvider (manifest) that lends downloaded PDFs to the viewer. */
    static final String AUTHORITY = "com.aventri.scc73mobileapp8199.fileprovider";

    /**
     * Downloads the PDF and opens it with the device's PDF viewer; the listener hears when done.
     */
    public static void openPdf(Context context, String url, PdfDownloader.PdfLoadFinishedListener listener) {
        new PdfDownloader(context, url, listener).execute();
    }

    static void view(Context context, File file) {
        // A content uri with a read grant lets the viewer read the file. The file must lie under a
        // path the provider declares, or getUriForFile throws IllegalArgumentException.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(context, AUTHORITY, file), "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
