package com.melvovio.app.modules.place;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.melvovio.app.utils.ImageLoader;

/**
 * Gets the themed marker image, then asks the detail's map for the map to put the marker on.
 */
class NavigationMarkerCallback implements ImageLoader.BitmapListener {
    final PlaceDetailFragment fragment;
    final LatLng latLng;
    final String title;

    NavigationMarkerCallback(PlaceDetailFragment fragment, LatLng latLng, String title) {
        this.fragment = fragment;
        this.latLng = latLng;
        this.title = title;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        this.fragment.mapFragment.getMapAsync(new MapReadyHandler(this, bitmap));
    }
}
