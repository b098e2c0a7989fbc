package com.melvovio.app.views;

import android.app.AlertDialog;
import android.content.Context;

import com.melvovio.app.utils.localization.LocalizationManager;

/**
 * The app's alert dialogs.
 */
public class DialogHelper {

    /**
     * Shows the message under the title with an OK button that closes it.
     */
    public static void showAlert(Context context, boolean cancelable, String title, String message) {
        new AlertDialog.Builder(context)
                .setCancelable(cancelable)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(LocalizationManager.get("general_alert_button_ok"), null)
                .show();
    }
}
