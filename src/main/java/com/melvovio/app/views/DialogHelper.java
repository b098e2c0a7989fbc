package com.melvovio.app.views;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

/**
 * The app's dialogs.
 */
public class DialogHelper {

    public interface ListItemClickListener {
        void onItemClick(int position, String value);
    }

    /**
     * An alert with two buttons; a button without a listener just closes it.
     */
    public static void showAlert(Context context, boolean cancelable, String title, String message, String positiveText, String negativeText,
                                 AlertDialogFragment.IPositiveButtonClickListener positiveListener, AlertDialogFragment.INegativeButtonClickListener negativeListener) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.title = title;
        dialog.message = message;
        dialog.positiveText = positiveText;
        dialog.negativeText = negativeText;
        dialog.positiveListener = positiveListener;
        dialog.negativeListener = negativeListener;
        dialog.setCancelable(cancelable);
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "alert");
    }

    /**
     * A list to pick one entry from; the listener gets its position and text.
     */
    public static void showListDialog(Context context, String title, String[] items, ListItemClickListener listener) {
        new AlertDialog.Builder(context).setTitle(title).setItems(items, (dialog, which) -> listener.onItemClick(which, items[which])).show();
    }
}
