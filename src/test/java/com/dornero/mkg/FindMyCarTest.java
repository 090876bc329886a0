package com.dornero.mkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.dornero.mkg.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;

/** Find my car. */
@RunWith(RobolectricTestRunner.class)
public class FindMyCarTest {
	private final Phone phone = new Phone();

	private FindMyCar open(int plugged) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 60).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
		phone.app.sendStickyBroadcast(battery);
		ActivityController<FindMyCar> screen = Robolectric.buildActivity(FindMyCar.class).setup();
		phone.pump(20);
		return screen.get();
	}

	private static String text(FindMyCar screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void withASavedSpotTheCompassTurnsAndTheDistanceShows() {
		SensorManager sensors = (SensorManager) phone.app.getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		FindMyCar.saveCarSpot(phone.app, 1700000000000L, 50.001, 8.0);
		FindMyCar screen = open(0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.usemap).getVisibility());

		phone.fix(50.0, 8.0, 0f, 0f, System.currentTimeMillis());
		float[] distance = new float[1];
		Location.distanceBetween(50.0, 8.0, (float) 50.001, (float) 8.0, distance);
		assertEquals("Distance to car: " + Math.round(distance[0]) + "m", text(screen, R.id.toCar));

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] {90f, 0f, 0f}).setTimestamp(1).build());
		assertTrue(text(screen, R.id.heading).startsWith("Car parked at "));
		assertTrue(screen.findViewById(R.id.compassIv).getAnimation() instanceof RotateAnimation);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.carIv).getVisibility());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] {90f, 0f, 0f}).setTimestamp(2).build());
		assertEquals(0, screen.findViewById(R.id.carIv).getAnimation().getDuration());  // nothing turned

		screen.findViewById(R.id.usemap).performClick();
		Intent map = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertTrue(map.getData().toString().startsWith("geo:50.00"));
	}

	private void assertRefused(FindMyCar screen, String reason) {
		assertEquals(reason, text(screen, R.id.heading));
		assertEquals(Animation.INFINITE, screen.findViewById(R.id.compassIv).getAnimation().getRepeatCount());
		assertEquals(View.GONE, screen.findViewById(R.id.usemap).getVisibility());
	}

	@Test
	public void withoutSpotWhileChargingOrWithGpsOffTheReasonShows() throws Exception {
		String notSaved = "Car location not saved. This functionality requires upload to be enabled and find my car functionality enabled.";
		assertRefused(open(0), notSaved);
		FileOutputStream partial = phone.app.openFileOutput("findMyCarFile", Context.MODE_PRIVATE);
		partial.write("Time=1700000000000\nLat=50.001\n".getBytes());
		partial.close();
		assertRefused(open(0), notSaved);
		FindMyCar.saveCarSpot(phone.app, 1700000000000L, 50.001, 8.0);
		assertRefused(open(BatteryManager.BATTERY_PLUGGED_USB), "Find car disabled when device is plugged in.");
		shadowOf(phone.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertRefused(open(0), "GPS not enabled");
	}
}
