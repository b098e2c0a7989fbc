package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class IconUtil {

    /**
     * The drawable resource in the colour.
     */
    public static Drawable getTintedDrawable(Context context, int resId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, resId).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Gives the theme's text colour to the texts of the group that the screen has not coloured
     * itself (those that keep the layout's default, a colour per state).
     */
    public static void applyStyle(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                applyStyle((ViewGroup) child);
            } else if (child instanceof TextView && ((TextView) child).getTextColors().isStateful()) {
                ((TextView) child).setTextColor(ThemeColors.getColor("textcolor"));
            }
        }
    }
}
