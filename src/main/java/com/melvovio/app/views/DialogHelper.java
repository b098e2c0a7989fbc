/*
 * Offers three kinds of alert and a pick list: a fragment alert with two buttons, a plain alert
 * with one button, a two-button question built on InputDialog, and a list dialog. The fragment
 * alert needs a FragmentActivity as its context. The others take any context that can show a
 * dialog.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.utils.localization.LocalizationManager;

/**
 * Shows the app's alerts over the activity given as context.
 */
public class DialogHelper {

    public interface ListItemClickListener {
        void onItemClick(int position, String value);
    }

    /** An alert with an OK button. */
    public static void showAlert(Context context, boolean cancelable, String title, String message) {
        // The null listener selects the CustomAlertDialog overload, whose OK button then only
        // closes the alert.
        showAlert(context, cancelable, title, message, LocalizationManager.get("general_alert_button_ok"), null);
    }

    public static void showAlert(Context context, boolean cancelable, String title, String message, String positiveText,
                                 String negativeText, AlertDialogFragment.IPositiveButtonClickListener positiveListener,
                                 AlertDialogFragment.INegativeButtonClickListener negativeListener) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.title = title;
        dialog.message = message;
        dialog.positiveText = positiveText;
        dialog.negativeText = negativeText;
        dialog.positiveListener = positiveListener;
        dialog.negativeListener = negativeListener;
        dialog.setCancelable(cancelable);
        // The cast throws a ClassCastException unless the context is a FragmentActivity. The class
        // name serves as the fragment's tag.
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), AlertDialogFragment.class.getName());
    }

    public static void showAlert(Context context, boolean cancelable, String title, String message, String positiveText,
                                 CustomAlertDialog.IPositiveButtonClickListener listener) {
        new CustomAlertDialog(context, cancelable, title, message, positiveText, listener).show();
    }

    /**
     * A question with two buttons; a button without a listener closes it.
     */
    public static void showConfirmDialog(Context context, boolean cancelable, String title, String message, String positiveText, String negativeText,
                                         InputDialog.IPositiveButtonClickListener positiveListener, InputDialog.INegativeButtonClickListener negativeListener) {
        // No input type is set, so the dialog has no text field and acts as a question.
        InputDialog dialog = new InputDialog(context, cancelable);
        // The window feature must be requested before content is set. InputDialog sets its content
        // in onCreate, which runs on show, so this call has to come first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setDialogTitle(title);
        dialog.setLabel(message);
        dialog.setPositiveButtonText(positiveText);
        dialog.setNegativeButtonText(negativeText);
        dialog.setPositiveButtonClickListener(positiveListener);
        dialog.setNegativeButtonClickListener(negativeListener);
        dialog.show();
    }

    /**
     * A list to pick one entry from; the listener gets its position and text.
     */
    public static void showListDialog(Context context, String title, String[] items, ListItemClickListener listener) {
        // which is the position of the tapped row. The dialog closes after the listener runs, as
        // lists set with setItems do.
        new AlertDialog.Builder(context).setTitle(title).setItems(items, (dialog, which) -> listener.onItemClick(which, items[which])).show();
    }
}
