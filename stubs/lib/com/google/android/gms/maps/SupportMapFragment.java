// Stand-in for the Google Maps SDK's SupportMapFragment: the real one needs Google Play services,
// which no machine here has. It draws no map; getMapAsync hands its GoogleMap, which records what
// the app puts on it, to the callback on the main thread.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    /**
     * No main-thread check; the SDK's throws off it.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
