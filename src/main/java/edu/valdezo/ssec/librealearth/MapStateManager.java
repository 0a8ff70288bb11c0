/*
 * Stores the map camera in a private preferences file as five floats and rebuilds a CameraPosition
 * from them. saveMapState writes all five values in one commit. getSavedCameraPosition treats a
 * missing latitude as meaning nothing has been saved.
 */
package edu.valdezo.ssec.librealearth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Keeps the map camera (target, zoom, tilt and bearing) in preferences between runs
 */
public class MapStateManager {

	private static final String TAG = "RE.MSM";
	private static final String PREFS_NAME = "mapCameraState";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String ZOOM = "zoom";
	private static final String TILT = "tilt";
	private static final String BEARING = "bearing";

	private SharedPreferences mapStatePrefs;

	public MapStateManager(Context context) {
		mapStatePrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Saves the map's present camera
	 *
	 * @param map
	 */
	public void saveMapState(GoogleMap map) {
		CameraPosition position = map.getCameraPosition();
		if (Constants.DEBUG) Log.d(TAG, "Saving camera: " + position.target.latitude + ", " + position.target.longitude);
		// commit writes synchronously and returns only when done. Latitude and longitude are
		// narrowed from double to float, which keeps about seven significant digits.
		mapStatePrefs.edit()
			.putFloat(LATITUDE, (float) position.target.latitude)
			.putFloat(LONGITUDE, (float) position.target.longitude)
			.putFloat(ZOOM, position.zoom)
			.putFloat(TILT, position.tilt)
			.putFloat(BEARING, position.bearing)
			.commit();
	}

	/**
	 * Gives back the saved camera
	 *
	 * @return the saved CameraPosition, or null when none was saved
	 */
	public CameraPosition getSavedCameraPosition() {
		// All five keys are written together, so the latitude alone shows whether a camera was
		// ever saved.
		if (!mapStatePrefs.contains(LATITUDE)) return null;
		// The 0 defaults only matter if a later key is missing while the latitude is present.
		LatLng target = new LatLng(mapStatePrefs.getFloat(LATITUDE, 0), mapStatePrefs.getFloat(LONGITUDE, 0));
		return new CameraPosition(target, mapStatePrefs.getFloat(ZOOM, 0),
			mapStatePrefs.getFloat(TILT, 0), mapStatePrefs.getFloat(BEARING, 0));
	}
}
