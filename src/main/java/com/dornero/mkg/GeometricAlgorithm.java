package com.dornero.mkg;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

/**
 * Detects grid-line crossings on a lat/lon grid of 1/mMinutes degree cells, with the heading from
 * the last transition deciding which axis counts.
 */
class GeometricAlgorithm {
	private final String TAG = getClass().getName();
	
	private static Integer mDegrees = 360;
	private static Integer mMinutes = 60;
	
	/**
	 * Static, so the first successful startup fixes the grid for every instance; later calls are
	 * ignored.
	 */
	private static Boolean startup_initialized = false;
	
	public static void startup(int degrees, int minutes) {
		if (!startup_initialized) {
			// A throw on degrees leaves minutes and the initialized flag unchanged, so startup can
			// be retried.
			if (degrees <= 2 || degrees % 4 != 0) {
				throw new IllegalArgumentException("Degrees " + degrees + " must be greater than 2 and multiple of 4");
			} else {
				mDegrees = degrees;
			};
			if (minutes <= 2 || minutes % 2 != 0) {
				throw new IllegalArgumentException("Minutes " + minutes + " must be greater than 2 and multiple of 2");
			} else {
				mMinutes = minutes;
			};
			startup_initialized = true;
		}
	}
	/*
	 * Previous:
	 * 	This is the previous location.  A transition occurs when either the
	 * 		latitude or the longitude changes its mMinutes grid cell.
	 * 
	 * Base:
	 * 	Base lat long gets set to the latest transition lat long.
	 * 	The base lat long is used in two places:
	 * 		-Heading from base decides whether a latitude or a longitude change counts
	 * 		-Lat long used as a check to be sure that the lat long has changed since the last transition.
	 */
	
	Double prev_lat = Double.NaN; // Previous 
	Double prev_lon = Double.NaN;
	Double base_lat = Double.NaN; // Starting point
	Double base_lon = Double.NaN;

	private boolean initialized = false;
	
	private final String PREV_LAT = "previous lat";
	private final String PREV_LON = "previous lon";
	private final String BASE_LAT = "base lat";
	private final String BASE_LON = "base lon";
	private final String INITIALIZED = "lat_lon initiialied";

	void resetGeometricAlgorithm() {
		initialized = false;
	}
	
	/**
	 * Determines whether the location crossed a latitude or longitude grid line.
	 */
	public GeoTransitionVia point(Location location) {
		GeoTransitionVia returnValue = GeoTransitionVia.NONE;
		Float baseBearing = -1f;
		
		Double current_lat = location.getLatitude(); 
		Double current_lon = location.getLongitude();

		float[] results = new float[3];

		// The first fix after creation or reset becomes both previous and base point, so it never
		// reports a transition.
		if (!initialized) {
			prev_lat = current_lat;
			base_lat = current_lat;
			prev_lon = current_lon;
			base_lon = current_lon;
			
			initialized = true;
		}

		Location.distanceBetween(base_lat, base_lon, current_lat, current_lon, results);
		// Normalises the initial bearing from base into 0..360, e.g. -90 becomes 270.
		baseBearing = (results[2] + 360) % 360;

		
		// Cells come from rounding down: with mMinutes 60, 10.51 gives cell 630 and -0.01 gives
		// cell -1. A change counts only if the cell differs from both the previous and the base
		// point, so bouncing back into the base cell is ignored.
		boolean lat_change = ( 	((int) Math.floor(prev_lat * mMinutes) != (int) Math.floor(current_lat * mMinutes))  
										&& ((int) Math.floor(base_lat * mMinutes) != (int) Math.floor(current_lat * mMinutes)) );
		boolean lon_change = ( 	((int) Math.floor(prev_lon * mMinutes) != (int) Math.floor(current_lon * mMinutes))  
										&& ((int) Math.floor(base_lon * mMinutes) != (int) Math.floor(current_lon * mMinutes)) );

		if (lat_change || lon_change ) {
		
			// (bearing+45)%180 below 90 means heading within 45 degrees of north or south, where
			// only latitude changes count; otherwise, east or west, only longitude changes count.
			if (	(lat_change && ((baseBearing + 45) % 180) < 90) 
					|| 
						(lon_change && ((baseBearing + 45) % 180) >= 90) ) {
			
				prev_lat = current_lat;
				base_lat = current_lat;
				prev_lon = current_lon;
				base_lon = current_lon;
	
				if ((lat_change && ((baseBearing + 45) % 180) < 90)) {
					returnValue = GeoTransitionVia.LATITUDE;
				}
				
				if ((lon_change && ((baseBearing + 45) % 180) >= 90)) {
					if (returnValue == GeoTransitionVia.LATITUDE)
						returnValue = GeoTransitionVia.BOTH;
					else
						returnValue = GeoTransitionVia.LONGITUDE;
				}
				
			} else {
				// A crossing on the other axis moves only the previous point; base stays at the
				// last accepted transition.
				prev_lat = current_lat;
				prev_lon = current_lon;
			}
		}
	
		return returnValue;
	}

   	GeometricAlgorithm() {} // Default constructor
	
	GeometricAlgorithm (Bundle savedInstanceState) {
		Log.i(TAG, "GeometricAlgorithm (constructor - savedInstanceState)");
		// Without the saved flag the object starts uninitialized, and the next point() reseeds
		// from its location.
		if (savedInstanceState.getBoolean(INITIALIZED)) {
			prev_lat = savedInstanceState.getDouble(PREV_LAT, Double.NaN);
			prev_lon = savedInstanceState.getDouble(PREV_LON, Double.NaN);
			base_lat = savedInstanceState.getDouble(BASE_LAT, Double.NaN);
			base_lon = savedInstanceState.getDouble(BASE_LON, Double.NaN);
			initialized = true;
		}
	}
	
	public void SaveState(Bundle savedInstanceState) {
		Log.i(TAG, "GeometricAlgorithm.SaveState(Bundle)");
		savedInstanceState.putBoolean(INITIALIZED, initialized);
		savedInstanceState.putDouble(PREV_LAT, prev_lat);
		savedInstanceState.putDouble(PREV_LON, prev_lon);
		savedInstanceState.putDouble(BASE_LAT, base_lat);
		savedInstanceState.putDouble(BASE_LON, base_lon);
	}
}
