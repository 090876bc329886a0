/*
 * Shows a compass and an arrow pointing toward a saved parking spot. The spot is written by the
 * static saveCarSpot as a properties file in the app's private storage, and onResume reads it back
 * through getCarSpot. When a spot is readable, the device is not plugged in and GPS is on,
 * onResume registers for orientation and GPS updates. onLocationChanged stores the distance and
 * bearing to the car, and onSensorChanged uses them to rotate both images; onPause removes both
 * listeners. The map button opens the spot as a geo: URI.
 */
package com.dornero.mkg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Properties;

public class FindMyCar extends Activity implements SensorEventListener, LocationListener {
	private final String TAG = this.getClass().getName();
	private ImageView compassImage;
	private ImageView autoImage;
	private TextView tvHeading;
	private TextView tvToCar;
	private Button useMap = null;
	/**
	 * End angle of the compass image's last rotation, stored as the negative of the heading so the
	 * next animation starts where the previous one ended.
	 */
	private int currentDegree = 0 ;
	private float mCarDegree = 0;
	private float mOldCarDegree = 0;
	/**
	 * Meters to the car from the latest GPS fix; it stays -1 until the first fix arrives, which
	 * keeps the car image hidden in onSensorChanged.
	 */
	private float mCarDistance = -1;
	private SensorManager mSensorManager;
	private LocationManager mLocMgr;
	/**
	 * Display rotation in degrees, added to the sensor azimuth so the heading matches how the
	 * screen is turned.
	 */
	private int screenRotation = 0;

	/**
	 * Name of the private file holding the spot; the three keys below are the property names
	 * inside it, shared by getCarSpot and saveCarSpot.
	 */
	private final static String findMyCarFile = "findMyCarFile";
	private final static String timeString = "Time";
	private final static String latString = "Lat";
	private final static String lonString = "Lon";

	CarLocation mCarLoc = null; //saved car location

	SharedPreferences prefs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_my_car);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		compassImage = (ImageView) findViewById(R.id.compassIv);  // compass arrow to rotate
		autoImage = (ImageView) findViewById(R.id.carIv);
		useMap = (Button) findViewById(R.id.usemap);
		tvHeading = (TextView) findViewById(R.id.heading);
		tvToCar = (TextView) findViewById(R.id.toCar);

		// initialize sensor and location services
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mLocMgr = (LocationManager) getSystemService(LOCATION_SERVICE);

		useMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a geo: URI from the car's coordinates plus a labeled query, e.g.
				// geo:45.1,7.6?q=45.1%2C7.6(Find%20My%20Car), and hands it to whatever app can
				// view it.
				double latitude = mCarLoc.lat; 
				double longitude= mCarLoc.lon;
				String label = "Find My Car";
				String uriBegin = "geo:" + latitude + "," + longitude;
				String query = latitude + "," + longitude + "(" + label + ")";
				String encodedQuery = Uri.encode(query);
				String uriString = uriBegin + "?q=" + encodedQuery;
				Uri uri = Uri.parse(uriString);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onStart() { //necessary for Google Analytics beacon to fire for GA 3.0
		super.onStart();
		// Analytics tracking runs only while the google_analytics_key preference is true; onStop
		// checks the same flag so start and stop stay paired.
		if (prefs != null && prefs.getBoolean("google_analytics_key", false) == true) {
			EasyTracker.getInstance(this).activityStart(this);
		}
	}

	@Override
	protected void onStop() { //necessary for Google Analytics beacon to fire for GA 3.0
		super.onStop();
		if (prefs != null && prefs.getBoolean("google_analytics_key", false) == true) {
			EasyTracker.getInstance(this).activityStop(this);
		}
	}

	protected void onResume() {
		super.onResume();
		boolean isCharging = false;

		// read the sticky battery broadcast to find out whether the device is plugged in
		Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Only USB and AC count as plugged in; any other EXTRA_PLUGGED value, including the
		// default -1 when the extra is absent, leaves isCharging false.
		if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			boolean usbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB;
			boolean acCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC;
			isCharging = usbCharge || acCharge;
		}

		// The checks run in order and the first match wins: no readable spot, then charging, then
		// GPS off. Each shows a message and spins the compass instead of tracking.
		CarLocation carLoc = getCarSpot();
		if (carLoc == null ) {
			tvHeading.setText("Car location not saved. This functionality requires upload to be enabled and find my car functionality enabled.");
			continuousRotation();
		} else if (isCharging) {
			tvHeading.setText("Find car disabled when device is plugged in.");
			continuousRotation();
		} else if (mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
			tvHeading.setText("GPS not enabled");
			continuousRotation();
		} else {
			// mCarLoc is set only on this path, before the listeners are registered, since both
			// callbacks read it.
			mCarLoc = carLoc;
			useMap.setVisibility(View.VISIBLE);
			//set screenRotation according to the display rotation
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			switch (display.getRotation()) {
			case Surface.ROTATION_0:
				screenRotation = 0;
				break;
			case Surface.ROTATION_90:
				screenRotation = 90;
				break;
			case Surface.ROTATION_180:
				screenRotation = 180;
				break;
			case Surface.ROTATION_270:
				screenRotation = 270;
				break;
			}
			// Orientation readings drive onSensorChanged, and GPS updates with zero minimum time
			// and distance drive onLocationChanged.
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
			mLocMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		//unregister the sensor listener
		mSensorManager.unregisterListener(this);
		// Stops the sensor and GPS updates registered in onResume so they don't keep running while
		// the activity is paused.
		mLocMgr.removeUpdates(this);
	}

	public void onLocationChanged(Location curloc) {
		float [] results = new float [2];
		// results[0] receives the distance in meters and results[1] the initial bearing from the
		// current fix to the car, in degrees east of north.
		Location.distanceBetween(curloc.getLatitude(), curloc.getLongitude(), mCarLoc.lat, mCarLoc.lon, results);		
		mCarDistance = results[0];
		mCarDegree = results[1];
		Log.i(TAG, "Car Location: " + Float.toString(mCarDistance) + " m " + Float.toString(mCarDegree) + " degrees");  
		// The pattern # rounds to a whole number, e.g. 123.6 m shows as 124m.
		tvToCar.setText("Distance to car: " + new DecimalFormat("#").format(mCarDistance) + "m");

	}
	public void onProviderDisabled(String provider) {}
	public void onProviderEnabled(String provider) {}
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// not in use
	}

	public void onSensorChanged(SensorEvent event) {
		//azimuth scale from 0 to 359.  0 = north
		int degree = (Math.round(event.values[0]) + screenRotation) % 360;

		// The heading above is corrected for screen rotation, e.g. azimuth 350 with the screen at
		// 90 gives (350+90)%360 = 80.
		tvHeading.setText("Car parked at " + DateFormat.getInstance().format(new Date(mCarLoc.timeParked)));

		//Rotate the image on the screen
		RotateAnimation ra = new RotateAnimation(
				currentDegree, 
				-degree,
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF,
				0.5f);
		//Time of the rotation
		ra.setDuration(Math.abs(currentDegree + degree) * 200);
		// Fill-after keeps the image at its end angle. The duration is |currentDegree + degree| *
		// 200 ms, which is the change in heading times 200, e.g. a heading going from 10 to 30
		// takes 4000 ms.
		ra.setFillAfter(true);
		//Start the animation on the compass image
		compassImage.startAnimation(ra);
		// The car image appears only after a GPS fix. It is rotated to the car's bearing minus the
		// heading, so it points at the car relative to the way the device faces.
		if (mCarDistance >= 0) {
			autoImage.setVisibility(View.VISIBLE);
			RotateAnimation raCar = new RotateAnimation(
					mOldCarDegree + currentDegree, 
					-degree + mCarDegree,
					Animation.RELATIVE_TO_SELF, 0.5f, 
					Animation.RELATIVE_TO_SELF,
					0.5f);
			//Time of the rotation
			raCar.setDuration((long) Math.abs((-degree + mCarDegree) - (mOldCarDegree + currentDegree)) * 200L);
			// Starting from the old bearing plus currentDegree makes each car animation begin
			// where the previous one ended.
			raCar.setFillAfter(true);
			//Start the animation on the car image
			autoImage.startAnimation(raCar);

		} else {
			autoImage.setVisibility(View.GONE);
		}
		// Saved for the next event so the following animations start from these end angles.
		currentDegree = -degree;
		mOldCarDegree = mCarDegree;
	}

	/**
	 * Returns null if the file is missing, cannot be read, or has a missing or malformed key; a
	 * missing key makes parseFloat throw NullPointerException, which is caught here too.
	 */
	CarLocation getCarSpot() {
		CarLocation carSpot = new CarLocation();
		Properties findCarProps = new Properties();
		try (InputStream is = openFileInput( findMyCarFile )) {
			findCarProps.load(is);
			Log.i(TAG,"loaded car file");
			carSpot.lat = Float.parseFloat((String) findCarProps.get(latString));
			carSpot.lon = Float.parseFloat((String) findCarProps.get(lonString));
			carSpot.timeParked = Long.parseLong((String)findCarProps.get(timeString));
			Log.i(TAG,"lat " + carSpot.lat + " lon " + carSpot.lon + " time " + carSpot.timeParked);
			return carSpot;
		} catch (FileNotFoundException fnf) {
			return null;
		} catch (IOException | NumberFormatException | NullPointerException e) {
			return null;
		}
	}

	/**
	 * Writes the spot as a properties file with Time, Lat and Lon. A time of 0 deletes the file
	 * instead, so getCarSpot then returns null and onResume reports that no spot is saved.
	 */
	static void saveCarSpot(Context ctxt, long time, double lat, double lon) {
		if (time == 0) {
			ctxt.deleteFile(findMyCarFile);
		} else {
			Properties findCarProps = new Properties();
			findCarProps.put(timeString, Long.toString(time));
			findCarProps.put(latString, Double.toString(lat));
			findCarProps.put(lonString, Double.toString(lon));
			// MODE_PRIVATE replaces any earlier spot file rather than appending to it.
			try (OutputStream os = ctxt.openFileOutput(findMyCarFile, MODE_PRIVATE)) {
				// store reports write errors; a spot that could not be written whole is removed,
				// so getCarSpot never returns a stale or truncated spot.
				findCarProps.store(os, "well, what did you expect?");
			} catch (IOException e) {
				Log.e(FindMyCar.class.getName(), "car spot not saved", e);
				ctxt.deleteFile(findMyCarFile);
			}
		}
	}

	/**
	 * Holder for a parsed spot; timeParked is in milliseconds, as onSensorChanged passes it to new
	 * Date.
	 */
	class CarLocation
	{
		double lat;
		double lon;
		long timeParked;
	}

	/**
	 * Used when tracking is not possible: spins the compass with the continuous_rotation animation
	 * resource and hides the car image.
	 */
	void continuousRotation() {
		Animation rotation = AnimationUtils.loadAnimation(this, R.anim.continuous_rotation);
		compassImage.startAnimation(rotation);
		autoImage.setVisibility(View.GONE);
	} 
}
