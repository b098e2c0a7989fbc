/*
 * Clips the drawn image to a rounded rectangle over the view's bounds before the image draws, with
 * a corner radius set by iconType.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image clipped to a circle, or with icon type 1 to a square with rounded corners.
 */
public class RoundedImageView extends AppCompatImageView {

    private final Path clip = new Path();
    private int iconType;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the shorter side for a circle, or a fifth of it for icon type 1. A
        // 100x60 view gets 30, with fully rounded ends, or 12. Any type other than 1 is drawn
        // round.
        float radius = Math.min(getWidth(), getHeight()) / (iconType == 1 ? 5f : 2f);
        clip.reset();
        clip.addRoundRect(0, 0, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
