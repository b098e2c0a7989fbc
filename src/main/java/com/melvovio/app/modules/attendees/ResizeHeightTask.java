/*
 * Sets the target view's height to the source view's measured height; the target must carry
 * RelativeLayout params for the cast, and an unmeasured source reports 0.
 */
package com.melvovio.app.modules.attendees;

import android.view.View;
import android.widget.RelativeLayout;

class ResizeHeightTask implements Runnable {
    final AttendeeListFragment.PersonAdapter adapter;
    final View target;
    final View source;

    ResizeHeightTask(AttendeeListFragment.PersonAdapter adapter, View target, View source) {
        this.adapter = adapter;
        this.target = target;
        this.source = source;
    }

    @Override
    public void run() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) target.getLayoutParams();
        params.height = source.getMeasuredHeight();
        target.setLayoutParams(params);
    }
}
