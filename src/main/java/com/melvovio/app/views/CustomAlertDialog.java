package com.melvovio.app.views;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * An alert with a title, a message and one button, whose listener is called with the button and
 * the dialog; without a listener the button just closes the alert.
 */
public class CustomAlertDialog extends AlertDialog {

    public interface IPositiveButtonClickListener {
        void onPositiveButtonClick(View button, CustomAlertDialog dialog);
    }

    public CustomAlertDialog(Context context, boolean cancelable, String title, String message, String positiveText,
                             IPositiveButtonClickListener listener) {
        super(context);
        setCancelable(cancelable);
        setTitle(title);
        setMessage(message);
        // The platform closes the alert after this handler runs, so a listener cannot keep it
        // open.
        setButton(BUTTON_POSITIVE, positiveText, (dialog, which) -> {
            if (listener != null) {
                listener.onPositiveButtonClick(getButton(which), this);
            }
        });
    }
}
