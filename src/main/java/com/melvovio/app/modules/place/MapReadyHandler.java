package com.melvovio.app.modules.place;

import android.graphics.Bitmap;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Puts the place's marker on the map, with the themed image when it loaded, centres the map on it
 * and lets a tap on the map ask to open the place in a maps app.
 */
class MapReadyHandler implements OnMapReadyCallback {
    final NavigationMarkerCallback owner;
    final Bitmap marker;

    MapReadyHandler(NavigationMarkerCallback owner, Bitmap marker) {
        this.owner = owner;
        this.marker = marker;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        MarkerOptions options = new MarkerOptions().position(owner.latLng).title(owner.title);
        // Without a loaded image, the map's default marker is used.
        if (marker != null) {
            options.icon(BitmapDescriptorFactory.fromBitmap(marker));
        }
        map.addMarker(options);
        // 15 is on the Maps zoom scale, where higher is closer, and shows roughly street level.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(owner.latLng, 15));
        // This is set after the marker and camera, so any tap on the map leads to the open-in-maps
        // prompt.
        map.setOnMapClickListener(new MapClickHandler(this));
    }
}
