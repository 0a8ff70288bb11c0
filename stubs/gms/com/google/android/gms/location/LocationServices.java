// Stand-in for Google Play services: fused location handed on to Android's LocationManager.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands fused-location calls to Android's LocationManager. Results come back directly, not as a
 * PendingResult, and the request's priority and fastest interval go unused.
 */
public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        // Each app listener with the Android listener that hands its updates on.
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        // Throws SecurityException without fine or coarse location permission.
        private static LocationManager manager(GoogleApiClient client) {
            Context c = client.getContext();
            if (c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
            }
            return (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        }

        // Newest last known location of all providers, or null.
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager lm = manager(client);
            Location best = null;
            for (String p : lm.getAllProviders()) {
                Location l = lm.getLastKnownLocation(p);
                // Picks by fix time alone, ignoring accuracy, where Play services returns its own
                // fused fix.
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            return best;
        }

        // Listens to each provider but the passive one, which would repeat the others.
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            LocationManager lm = manager(client);
            android.location.LocationListener l = listeners.computeIfAbsent(listener, k -> k::onLocationChanged);
            for (String p : lm.getAllProviders()) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(p)) {
                    lm.requestLocationUpdates(p, request.interval, 0, l, Looper.getMainLooper());
                }
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener l = listeners.remove(listener);
            if (l != null) {
                ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(l);
            }
        }
    }
}
