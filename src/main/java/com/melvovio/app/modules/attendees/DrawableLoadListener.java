/*
 * Sets the image view of a PersonImageCallback to the placeholder drawable loaded after a failed
 * image load, with fallbacks when no drawable arrives.
 */
package com.melvovio.app.modules.attendees;

import android.graphics.drawable.Drawable;

import com.melvovio.app.utils.ImageLoader;

class DrawableLoadListener implements ImageLoader.DrawableListener {

    final PersonImageCallback holder;

    DrawableLoadListener(PersonImageCallback holder) {
        this.holder = holder;
    }

    @Override
    public void onDrawableLoaded(Drawable drawable) {
        if (drawable != null) {
            holder.imageView.setImageDrawable(drawable);
        } else {
            // With no drawable, a placeholderResource other than 1 is set as a resource id, while
            // a value of 1 clears the image instead.
            if (holder.adapter.placeholderResource != 1) {
                holder.imageView.setImageResource(holder.adapter.placeholderResource);
            } else {
                holder.imageView.setImageDrawable(null);
            }
        }
    }
}
