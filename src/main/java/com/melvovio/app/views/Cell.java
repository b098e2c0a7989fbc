/*
 * Lays out a detail row horizontally with 12dp of padding on every side. The icon, when given,
 * comes first, and the text takes the rest of the width.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.DisplayUtils;

/**
 * A row of a detail screen: an optional icon and a text.
 */
public class Cell extends LinearLayout {

    public TextView textView;

    public Cell(Context context, Drawable icon) {
        super(context);
        int padding = DisplayUtils.dpToPx(12, context);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER_VERTICAL);
        if (icon != null) {
            ImageView image = new ImageView(context);
            image.setImageDrawable(icon);
            // The icon's right padding, the same 12dp, keeps it apart from the text.
            image.setPadding(0, 0, padding, 0);
            addView(image);
        }
        textView = new TextView(context);
        // A width of 0 with weight 1 makes the text fill whatever space the icon leaves, so long
        // text wraps instead of running past the row.
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }
}
