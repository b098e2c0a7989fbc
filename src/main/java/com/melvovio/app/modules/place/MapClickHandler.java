/*
 * Turns a tap on the Google map into a click on the viewMap view of the fragment, reached through
 * the handler's owner.
 */
package com.melvovio.app.modules.place;

import com.aventri.scc73mobileapp8199.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

class MapClickHandler implements GoogleMap.OnMapClickListener {
    final MapReadyHandler handler;

    MapClickHandler(MapReadyHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // The click is forwarded only while that fragment still has a view.
        if(handler.owner.fragment.getView() != null) {
            handler.owner.fragment.getView().findViewById(R.id.viewMap).performClick();
        }
    }
}
