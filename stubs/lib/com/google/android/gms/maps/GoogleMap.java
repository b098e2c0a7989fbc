// Stand-in for the Google Maps SDK's GoogleMap (see SupportMapFragment): it records the markers,
// the camera and the click listener it is given, and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public final List<MarkerOptions> markers = new ArrayList<>();
    public CameraUpdate camera;
    public OnMapClickListener clickListener;

    GoogleMap() {
    }

    /**
     * Returns no Marker, unlike the SDK's addMarker.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }
}
