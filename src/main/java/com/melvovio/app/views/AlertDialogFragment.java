package com.melvovio.app.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * The alert that DialogHelper.showAlert shows: a title, a message and two buttons, each handing
 * the tap to its listener.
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
        DialogInterface.OnClickListener buttons = (dialog, which) -> {
            View button = ((AlertDialog) dialog).getButton(which);
            if (which == DialogInterface.BUTTON_POSITIVE && positiveListener != null) {
                positiveListener.onPositiveButtonClick(button, this);
            } else if (which == DialogInterface.BUTTON_NEGATIVE && negativeListener != null) {
                negativeListener.onNegativeButtonClick(button, this);
            }
        };
        return new AlertDialog.Builder(requireContext()).setTitle(title).setMessage(message)
                .setPositiveButton(positiveText, buttons).setNegativeButton(negativeText, buttons).create();
    }
}
