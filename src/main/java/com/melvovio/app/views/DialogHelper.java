package com.melvovio.app.views;

import android.content.Context;

import com.melvovio.app.utils.localization.LocalizationManager;

/**
 * The app's alerts.
 */
public class DialogHelper {

    public static void showAlert(Context context, boolean cancelable, String title, String message) {
        showAlert(context, cancelable, title, message, LocalizationManager.get("general_alert_button_ok"), null);
    }

    public static void showAlert(Context context, boolean cancelable, String title, String message, String positiveText,
                                 CustomAlertDialog.IPositiveButtonClickListener listener) {
        new CustomAlertDialog(context, cancelable, title, message, positiveText, listener).show();
    }
}
