package com.melvovio.app.modules.place;

import android.content.Intent;
import android.view.View;

import com.melvovio.app.modules.Gallery;

/**
 * The images action of the place detail: opens the gallery with the place's image urls.
 */
class ImagesClickListener implements View.OnClickListener {
    final PlaceDetailFragment fragment;

    ImagesClickListener(PlaceDetailFragment placeDetailFragment) {
        this.fragment = placeDetailFragment;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this.fragment.getActivity(), Gallery.class);
        // imageUrls is read at click time, so urls the fragment set after this listener was
        // created are included.
        intent.putExtra("urls", this.fragment.imageUrls);
        this.fragment.startActivity(intent);
    }
}
