// Stand-in for the Google Maps SDK's BitmapDescriptorFactory (see SupportMapFragment).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    /**
     * Works without MapsInitializer; the SDK's throws when not initialized.
     */
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
