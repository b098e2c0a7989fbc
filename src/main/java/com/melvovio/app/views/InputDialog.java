/*
 * Builds its whole view in code in onCreate, which runs when the dialog is first shown, from
 * values the setters store beforehand; setters called after that change nothing on screen. The
 * title appears only when it is non-empty, and the text field only when a non-zero input type was
 * set. Standard android.R ids on the label, the field and the buttons let other code find them.
 * Each button click goes to its listener, or dismisses the dialog when no listener is set.
 */
package com.melvovio.app.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.StringUtils;

/**
 * A dialog with a title, a label, a text field and two buttons, built in onCreate from the values
 * set before; without an input type it has no text field (a question). A button without a
 * listener closes the dialog; a listener closes it itself.
 */
public class InputDialog extends Dialog {

    public interface IPositiveButtonClickListener {
        void onPositiveClick(View v, InputDialog dlg);
    }

    public interface INegativeButtonClickListener {
        void onNegativeClick(View v, InputDialog dlg);
    }

    /**
     * The context given to the constructor, used to build every view and to convert dp.
     */
    protected Context context;
    private String title;
    private String label;
    /**
     * 0, the default, means no text field.
     */
    private int inputType;
    private String inputText;
    private String positiveText;
    private String negativeText;
    private IPositiveButtonClickListener positiveListener;
    private INegativeButtonClickListener negativeListener;
    /**
     * This is null until onCreate builds a field, and stays null when inputType is 0.
     */
    private EditText input;

    public InputDialog(Context context, boolean cancelable) {
        super(context);
        this.context = context;
        setCancelable(cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = DisplayUtils.dpToPx(16, context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        if (!StringUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            // setTextSize without a unit uses scaled pixels, so 20 follows the user's font size
            // setting.
            titleView.setTextSize(20);
            titleView.setText(title);
            content.addView(titleView);
        }
        TextView labelView = new TextView(context);
        labelView.setId(android.R.id.message);
        labelView.setText(label);
        content.addView(labelView);
        if (inputType != 0) {
            input = new EditText(context);
            input.setId(android.R.id.edit);
            input.setInputType(inputType);
            // A text preset with setInputText fills the field; without one, the field starts
            // empty.
            input.setText(inputText);
            content.addView(input);
        }
        LinearLayout buttons = new LinearLayout(context);
        // Gravity END puts the buttons at the trailing edge. The negative button is added first,
        // so the positive one sits last.
        buttons.setGravity(Gravity.END);
        buttons.addView(button(android.R.id.button2, negativeText, v -> {
            if (negativeListener == null) dismiss();
            else negativeListener.onNegativeClick(v, this);
        }));
        buttons.addView(button(android.R.id.button1, positiveText, v -> {
            if (positiveListener == null) dismiss();
            else positiveListener.onPositiveClick(v, this);
        }));
        content.addView(buttons);
        setContentView(content);
    }

    private Button button(int id, String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    public void setDialogTitle(String title) {
        this.title = title;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setInputText(String inputText) {
        this.inputText = inputText;
    }

    /** The typed text. */
    public String getInputText() {
        // Before the field exists, or when there is no field, this returns the preset text, which
        // may be null.
        return input == null ? inputText : input.getText().toString();
    }

    public void setPositiveButtonText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setNegativeButtonText(String negativeText) {
        this.negativeText = negativeText;
    }

    public void setPositiveButtonClickListener(IPositiveButtonClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public void setNegativeButtonClickListener(INegativeButtonClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }
}
