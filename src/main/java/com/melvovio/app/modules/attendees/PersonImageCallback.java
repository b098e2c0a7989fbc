/*
 * Image-load callback for one list row's image view. On failure it asks ThemeColors for the
 * placeholder drawable and hands the result to a DrawableLoadListener, which reads this object's
 * adapter and image view.
 */
package com.melvovio.app.modules.attendees;

import android.widget.ImageView;

import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.ThemeColors;

class PersonImageCallback implements ImageLoader.ImageCallBack {

    final AttendeeListFragment.PersonAdapter adapter;
    final ImageView imageView;

    PersonImageCallback(AttendeeListFragment.PersonAdapter adapter, ImageView imageView) {
        this.adapter = adapter;
        this.imageView = imageView;
    }

    @Override
    public void onError() {
        ThemeColors.loadDrawable("placeholder", new DrawableLoadListener(this));
    }

    @Override
    public void onSuccess() {
    }
}
