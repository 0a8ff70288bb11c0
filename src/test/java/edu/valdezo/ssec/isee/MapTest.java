/*
 * Robolectric tests drive MainActivity through menu clicks and lifecycle steps, then read fields
 * by name from the activity, its map, its tile overlays and its Play services client to see what
 * the map and location code did. Location permission is granted only in tests that call
 * grantLocation before the step under test. The device-location test also plants a last known GPS
 * fix on the shadow LocationManager before launching, so the activity can find it at startup.
 */
package edu.valdezo.ssec.isee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The map and location jobs: base map, server lines, location layer, my location and the saved
 * camera.
 */
public class MapTest extends AppTestBase {

    /**
     * The activity's map, read from its mMap field by name, so renaming that field breaks every
     * test here.
     */
    static GoogleMap map(MainActivity ma) {
        return get(ma, "mMap");
    }

    static void grantLocation() {
        // Grants fine location on the application's shadow, so it holds for each activity started
        // afterwards in the same test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void theBaseMapTurnsOffAndOnAndTheTilesAreFetchedAgain() {
        MainActivity ma = start(null);

        shadowOf(ma).clickMenuItem(R.id.action_map_labels);
        assertEquals(GoogleMap.MAP_TYPE_NONE, map(ma).getMapType());
        shadowOf(ma).clickMenuItem(R.id.action_map_labels);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map(ma).getMapType());

        // Two toggles give two cache clears on each overlay, so each switch of the base map makes
        // every tile overlay fetch its tiles again.
        for (TileOverlay o : overlays(ma)) {
            assertEquals(2, (int) get(o, "cacheClears"));
        }
    }

    @Test
    public void serverLinesTurnOffAndOnInTheTileUrls() throws Exception {
        MainActivity ma = start(null);
        TileOverlay overlay = overlays(ma).get(0);

        shadowOf(ma).clickMenuItem(R.id.action_map_lines);
        // The first click drops the lines parameter. The second puts it back right after the
        // tile's x, y and z and before the device parameter. Each click clears the overlay's cache
        // once, two in all.
        assertFalse(tileUrl(overlay).toString().contains("&lines=labels"));
        shadowOf(ma).clickMenuItem(R.id.action_map_lines);
        assertTrue(tileUrl(overlay).toString().contains("&x=1&y=2&z=3&lines=labels&device="));
        assertEquals(2, (int) get(overlay, "cacheClears"));
    }

    @Test
    public void theLocationLayerTurnsOnOnlyWithPermission() {
        MainActivity ma = start(null);

        // Without the permission, after two clicks both the static locServicesOn flag and the
        // map's myLocationEnabled are false.
        shadowOf(ma).clickMenuItem(R.id.action_loc_svcs);
        shadowOf(ma).clickMenuItem(R.id.action_loc_svcs);
        assertFalse(get(MainActivity.class, "locServicesOn"));
        assertFalse(get(map(ma), "myLocationEnabled"));

        grantLocation();
        // Once the permission is granted, each click flips the map's location layer, on and then
        // off.
        shadowOf(ma).clickMenuItem(R.id.action_loc_svcs);
        assertTrue(get(map(ma), "myLocationEnabled"));
        shadowOf(ma).clickMenuItem(R.id.action_loc_svcs);
        assertFalse(get(map(ma), "myLocationEnabled"));
    }

    @Test
    public void theMapMovesToTheDeviceLocationAndTheButtonTellsWhereItIs() {
        grantLocation();
        // The fix is planted before launch, so it is the last known location when the activity
        // starts.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.075);
        here.setLongitude(-89.4);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        ActivityController<MainActivity> controller = launch(null);
        MainActivity ma = controller.get();
        assertEquals("Moving to new location", ShadowToast.getTextOfLatestToast());
        CameraPosition camera = map(ma).getCameraPosition();
        // The camera target must equal the fix to 1e-9, so the map moves to the exact device
        // coordinates.
        assertEquals(43.075, camera.target.latitude, 1e-9);
        assertEquals(-89.4, camera.target.longitude, 1e-9);

        // stopped, it listens no more; started again, it listens as before
        int listening = shadowOf(lm).getLocationUpdateListeners().size();
        Object client = get(ma, "mGoogleApiClient");
        // Stopping must disconnect the client and drop every location update listener.
        controller.pause().stop();
        assertFalse(get(client, "connected"));
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
        controller.start().resume();
        idle();
        assertEquals(listening, shadowOf(lm).getLocationUpdateListeners().size());

        // with location services off in the menu, the button shows the last location
        shadowOf(ma).clickMenuItem(R.id.action_loc_svcs);
        // A fresh start with location services turned off in the menu; the planted fix is still
        // there, so the button reports it and returns true.
        ma = start(null);
        GoogleMap.OnMyLocationButtonClickListener button = get(map(ma), "myLocationButtonListener");
        assertTrue(button.onMyLocationButtonClick());
        // Degrees, minutes and seconds: 43.075 is 43 degrees, and 0.075 × 60 = 4.5 gives 4 minutes
        // and 0.5 × 60 = 30 seconds. -89.4 is 89 degrees, 0.4 × 60 = 24 minutes and 0 seconds,
        // with the minus sign kept ahead of W.
        assertTrue(ShadowToast.showedToast("Location: 43:4:30 N, -89:24:0 W"));

        // and without one, the alert
        newProcess();
        ma = start(null);
        shadowOf(ma).clickMenuItem(R.id.action_loc_svcs);
        // With the GPS provider removed and the static mLocation cleared there is no location to
        // show, so the button returns false and the disabled alert opens.
        lm.removeTestProvider(LocationManager.GPS_PROVIDER);
        set(MainActivity.class, "mLocation", null);
        ma = start(null);
        button = get(map(ma), "myLocationButtonListener");
        assertFalse(button.onMyLocationButtonClick());
        assertEquals("Error: Location Services disabled",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void theCameraIsSavedOnStopAndRestoredWithoutLocationPermission() {
        ActivityController<MainActivity> controller = launch(null);
        // The camera is set directly on the map; pause and stop must save it.
        map(controller.get()).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(21.3, -157.8), 7));
        controller.pause().stop();

        newProcess();
        // grantLocation is not called here, so the restored camera can come only from what was
        // saved, not from a device fix.
        CameraPosition camera = map(start(null)).getCameraPosition();

        // Latitude and longitude are matched to 1e-4, while the zoom must be exact.
        assertEquals(21.3, camera.target.latitude, 1e-4);
        assertEquals(-157.8, camera.target.longitude, 1e-4);
        assertEquals(7, camera.zoom, 0);
    }
}
