// Stand-in for Google Play services: an empty view that hands out one GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    // Hands the same map to the callback later, on the main thread.
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) map = new GoogleMap(getContext());
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
