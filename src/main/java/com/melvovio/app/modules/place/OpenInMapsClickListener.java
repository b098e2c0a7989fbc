package com.melvovio.app.modules.place;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.melvovio.app.utils.TCObject;
import com.melvovio.app.views.AlertDialogFragment;

/**
 * Yes in the "open with maps" prompt: opens the place's position, labelled with its title, in a
 * maps app.
 */
class OpenInMapsClickListener implements AlertDialogFragment.IPositiveButtonClickListener {
    final MapViewClickListener handler;

    OpenInMapsClickListener(MapViewClickListener handler) {
        this.handler = handler;
    }

    @Override
    public void onPositiveButtonClick(View view, AlertDialogFragment dialogFragment) {
        dialogFragment.dismiss();
        TCObject place = handler.fragment.place;
        // For example, lat 51.5 and lng -0.12 give "51.5,-0.12".
        String position = place.get("lat") + "," + place.get("lng");
        // The q=lat,lng(label) form puts a pin labelled with the title at the position. The title
        // is encoded so spaces, '&' and '#' stay inside the label.
        Uri uri = Uri.parse("geo:" + position + "?q=" + position + "(" + Uri.encode(place.getOrDefault("title", "")) + ")");
        handler.fragment.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
