package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class IconUtil {

    /**
     * Gives every text in the group the theme's text colour.
     */
    public static void applyStyle(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(ThemeColors.getColor("textcolor"));
            } else if (child instanceof ViewGroup) {
                applyStyle((ViewGroup) child);
            }
        }
    }

    /**
     * The drawable resource in the colour, leaving other uses of the resource as they are.
     */
    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
        drawable.setTint(color);
        return drawable;
    }
}
