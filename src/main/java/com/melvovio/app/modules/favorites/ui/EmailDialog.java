/*
 * Shows an email-entry dialog filled with the stored address, if there is one. On OK a valid
 * address is stored, the user module is told, the address is submitted only when one existed
 * before, and the listener is called; an invalid address shows a toast and leaves the dialog open.
 * Cancel closes the dialog and, when a message key was given, follows up with a yes/no confirm
 * dialog showing that localized message.
 */
package com.melvovio.app.modules.favorites.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.melvovio.app.modules.user.UserModule;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.settings.EventSettings;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ValidationUtils;
import com.melvovio.app.utils.localization.LocalizationManager;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InputDialog;

public class EmailDialog extends InputDialog
        implements InputDialog.IPositiveButtonClickListener, InputDialog.INegativeButtonClickListener {

    /**
     * Called only after a valid address has been stored and the dialog dismissed; never on cancel
     * or on invalid input.
     */
    public interface EmailDialogListener {
        public void onEmailSaved();
    }

    private String savedEmail;


    private EmailDialogListener listener;
    /**
     * Localization key for the message shown after cancel; when it is empty, cancel just closes
     * the dialog.
     */
    private String messageKey;

    public EmailDialog(Context context, EmailDialogListener listener, String messageKey) {
        super(context, true);
        // Kept in the constructor so the feature is requested before onCreate builds the content,
        // which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.listener = listener;
        this.messageKey = messageKey;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setDialogTitle(LocalizationManager.get("general_dialog_title_enter_email"));
        setLabel(LocalizationManager.get("general_label_email"));
        // The text class with the email variation asks for a keyboard suited to addresses.
        setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        // The value read here stays in savedEmail; the OK handler submits a new address only when
        // there was one before.
        savedEmail = EventSettings.getUserEmail(getContext().getApplicationContext());

        // With no stored address the field starts empty.
        if (savedEmail != null)
            setInputText(savedEmail);
        setPositiveButtonText(LocalizationManager.get("general_alert_button_ok"));
        setNegativeButtonText(LocalizationManager.get("general_alert_button_cancel"));
        setPositiveButtonClickListener(this);
        setNegativeButtonClickListener(this);
        super.onCreate(savedInstanceState);
    }



    @Override
    public void onPositiveClick(View v, InputDialog dlg) {
        // The input is read again for each use below, so all of them get the same text the check
        // accepted.
        if(ValidationUtils.isValidEmail(getInputText())) {
            EventSettings.setUserEmail(context.getApplicationContext(), getInputText());
            dismiss();
            UserModule.onEmailChanged(context);

            // the newly entered address, if there was one before
            if(savedEmail != null && !savedEmail.equals(""))
            {
                ApiClient.submitEmail(getInputText(), context.getApplicationContext());
            }

            // The listener is optional; a null one just skips the callback.
            if (listener != null) {
                listener.onEmailSaved();
            }
        } else {
            // dismiss is not called here, so the user can correct the address and press OK again.
            Toast.makeText(context, LocalizationManager.get("form_error_invalid_email"), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onNegativeClick(View v, InputDialog dlg) {
        dismiss();
        // Shows the follow-up only for a non-empty key; the "No" button gets no handler (null),
        // and this dialog is handed to the "Yes" handler.
        if (!StringUtils.isEmpty(messageKey)) {
            ConfirmDialogListener positiveListener = new ConfirmDialogListener(this);
            DialogHelper.showConfirmDialog(context, false, "", LocalizationManager.get(messageKey), LocalizationManager.get("general_alert_button_yes"), LocalizationManager.get("general_alert_button_no"), positiveListener, null);
        }

    }
}
