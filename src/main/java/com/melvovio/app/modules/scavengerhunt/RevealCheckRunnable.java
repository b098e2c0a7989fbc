/*
 * Fades a list row's text out and a checked icon in, each over 2000 ms; the scavenger hunt
 * fragment posts it on the row of a freshly scanned code.
 */
package com.melvovio.app.modules.scavengerhunt;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aventri.scc73mobileapp8199.R;

class RevealCheckRunnable implements Runnable {
    final ScavengerHuntFragment fragment;
    final View root;

    RevealCheckRunnable(ScavengerHuntFragment fragment, View root) {
        this.fragment = fragment;
        this.root = root;
    }

    @Override
    public void run() {
        TextView tcText = root.findViewById(R.id.initial);
        ImageView iconView = root.findViewById(R.id.icon);
        tcText.animate().alpha(0f).setDuration(2000);
        // Alpha goes to 0 before the icon is made visible, so it fades in from hidden rather than
        // appearing at full opacity.
        iconView.setAlpha(0f);
        iconView.setVisibility(View.VISIBLE);
        iconView.animate().alpha(1f).setDuration(2000);
        iconView.setImageResource(R.drawable.scavenger_checked);
    }
}
