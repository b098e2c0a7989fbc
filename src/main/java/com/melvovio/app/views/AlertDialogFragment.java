/*
 * Builds an AlertDialog from fields that DialogHelper fills in before showing the fragment, and
 * routes each of its two button clicks to the matching listener. Without a listener, a click
 * dismisses the fragment. With a listener, the dialog stays open until the listener dismisses it.
 */
package com.melvovio.app.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * The app's alert: a title, a message and up to two buttons. A button without a listener closes
 * the alert; a listener closes it itself.
 */
public class AlertDialogFragment extends DialogFragment {

    public interface IPositiveButtonClickListener {
        void onPositiveButtonClick(View view, AlertDialogFragment dialogFragment);
    }

    public interface INegativeButtonClickListener {
        void onNegativeButtonClick(View view, AlertDialogFragment dialogFragment);
    }

    String title;
    String message;
    String positiveText;
    String negativeText;
    IPositiveButtonClickListener positiveListener;
    INegativeButtonClickListener negativeListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog dialog = new AlertDialog.Builder(requireContext()).setTitle(title).setMessage(message)
                .setPositiveButton(positiveText, null).setNegativeButton(negativeText, null).create();
        // getButton returns the buttons only after the dialog is shown. Replacing their click
        // listeners stops the default handler from closing the dialog on every click.
        dialog.setOnShowListener(shown -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
                if (positiveListener == null) dismiss();
                else positiveListener.onPositiveButtonClick(button, this);
            });
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(button -> {
                if (negativeListener == null) dismiss();
                else negativeListener.onNegativeButtonClick(button, this);
            });
        });
        return dialog;
    }
}
