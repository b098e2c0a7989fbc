package com.melvovio.app.modules.favorites.ui;

import android.view.View;

import com.melvovio.app.views.InputDialog;

/**
 * The Yes of the question that follows a cancelled email dialog: the email dialog shows again.
 */
class ConfirmDialogListener implements InputDialog.IPositiveButtonClickListener {
    final EmailDialog emailDialog;

    ConfirmDialogListener(EmailDialog emailDialog) {
        this.emailDialog = emailDialog;
    }

    @Override
    public void onPositiveClick(View v, InputDialog dlg) {
        // The question closes before the email dialog shows again, so only one dialog is up.
        dlg.dismiss();
        emailDialog.show();
    }
}
