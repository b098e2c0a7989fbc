package com.melvovio.app.modules.place;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLng;
import com.melvovio.app.utils.ImageLoader;

/**
 * Gets the themed marker image, then asks the detail's map for the map to put the marker on.
 */
class NavigationMarkerCallback implements ImageLoader.DrawableListener {
    final PlaceDetailFragment fragment;
    final LatLng latLng;
    final String title;

    NavigationMarkerCallback(PlaceDetailFragment fragment, LatLng latLng, String title) {
        this.fragment = fragment;
        this.latLng = latLng;
        this.title = title;
    }

    @Override
    public void onDrawableLoaded(Drawable drawable) {
        // A null drawable still gets a map, with the default marker. Any drawable that is not a
        // BitmapDrawable throws ClassCastException here.
        this.fragment.mapFragment.getMapAsync(new MapReadyHandler(this, drawable == null ? null : ((BitmapDrawable) drawable).getBitmap()));
    }
}
