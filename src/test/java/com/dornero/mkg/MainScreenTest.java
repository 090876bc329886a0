package com.dornero.mkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dornero.mkg.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Swiping, logging that follows the charger, GPS figures, night colours. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private static void swipe(GeoObdActivity activity, float fromX, float toX, long time) {
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void swipesMoveOnePageWithinTheChosenDisplays() {
		Phone phone = new Phone();
		phone.prefs.edit().putString("display_items", "gpskmh:rpm:coolantC").commit();
		GeoObdActivity activity = phone.launch();
		ViewAnimator flipper = (ViewAnimator) activity.findViewById(R.id.view_flipper);

		swipe(activity, 100, 300, 1000);  // right: already on the first page
		assertEquals(0, flipper.getDisplayedChild());
		swipe(activity, 300, 100, 2000);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(300, flipper.getInAnimation().getDuration());
		swipe(activity, 300, 100, 2200);  // inside the 300 ms animation: ignored
		assertEquals(1, flipper.getDisplayedChild());
		swipe(activity, 300, 100, 2300);
		swipe(activity, 300, 100, 3000);  // three displays chosen: page 2 is the last
		assertEquals(2, flipper.getDisplayedChild());
		swipe(activity, 100, 300, 4000);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(250, flipper.getOutAnimation().getDuration());
	}

	private static List<Notification> notifications(Phone phone) {
		return shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void loggingFollowsTheCharger() {
		Phone phone = new Phone();
		phone.launch();
		phone.battery(90, BatteryManager.BATTERY_PLUGGED_AC);
		assertEquals("Charger 90", phone.chargerLine());
		assertEquals(1, shadowOf(phone.locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
		assertEquals("Location running", notifications(phone).get(0).tickerText.toString());
		assertEquals("Bearing | * | Bearing in \u00b0 (GPS)", phone.slot(0));
		MkgPocStatUpdates stats = phone.service.get().statUpdates;
		stats.setLocationUpdates(MkgPocStatUpdates.LocationUpdateState.STANDING);
		phone.battery(90, BatteryManager.BATTERY_PLUGGED_AC);  // standing blanks only the charger line
		assertEquals(MkgPocStatUpdates.LocationUpdateState.NORMAL, stats.mCurrLocUpdState);

		phone.battery(90, 0);
		assertEquals("Idle", phone.statusLine());
		assertEquals("Connect charger | - | to start logging", phone.slot(0));
		assertTrue(notifications(phone).isEmpty());
		assertEquals(0, shadowOf(phone.locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());

		phone.prefs.edit().putBoolean("idle_notification", true).putBoolean("log_without_power", true).commit();
		phone.battery(70, 0);
		assertEquals("Location running", notifications(phone).get(0).tickerText.toString());
		phone.battery(69, 0);
		assertEquals("Idle", notifications(phone).get(0).tickerText.toString());
		assertEquals(0, shadowOf(phone.locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void gpsOffShowsTheStatusAndTheLocationSettingsDialog() {
		Phone phone = new Phone();
		GeoObdActivity activity = phone.launch();
		shadowOf(phone.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		phone.battery(90, BatteryManager.BATTERY_PLUGGED_USB);
		assertEquals("GPS not enabled", phone.statusLine());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.gps_enable_question), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.pump(20);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void gpsDisplaysShowFiguresFromTheFixes() {
		Phone phone = new Phone();
		phone.prefs.edit().putString("display_items", "gpskmh:distm:avgkph:ttime").commit();
		phone.launch();
		phone.battery(90, BatteryManager.BATTERY_PLUGGED_AC);
		long t = System.currentTimeMillis();
		phone.fix(50.0, 8.0, 10f, 90f, t);
		phone.fix(50.0, 8.0014, 10f, 90f, t + 10000);  // about 100 m east
		assertEquals("Speed | 36.0 | km/h (GPS)", phone.slot(0));
		assertEquals("Trip Distance | 100.4 | m (gps)", phone.slot(1));
		assertEquals("Average Speed | 36.1 | k/h", phone.slot(2));
		assertEquals("Trip Time | 0:10 | min:sec", phone.slot(3));

		phone.prefs.edit().putString("display_items", "bearing:solarelev:solarazim:relazim").commit();
		phone.pump(50);
		phone.fix(50.0, 8.0028, 10f, 100f, t + 20000);
		assertEquals("Bearing | 100.0 | Bearing in \u00b0 (GPS)", phone.slot(0));
		assertTrue(phone.slot(1).startsWith("Solar Elevation | "));
		double azimuth = Double.parseDouble(phone.slot(2).split(" \\| ")[1].trim());
		double relative = Double.parseDouble(phone.slot(3).split(" \\| ")[1].trim());
		assertEquals((azimuth - 100 + 360) % 360 > 180 ? (azimuth - 100 + 360) % 360 - 360 : (azimuth - 100 + 360) % 360, relative, 0.11);
	}

	@Test
	public void nightColoursFollowTheSunAndTheSetting() {
		Phone phone = new Phone();
		GeoObdActivity activity = phone.launch();
		phone.battery(90, BatteryManager.BATTERY_PLUGGED_AC);
		TextView value = (TextView) activity.findViewById(R.id.display_value0);
		phone.prefs.edit().putBoolean("reverse_video", true).putInt("solar_elevation", 90).commit();
		phone.fix(50.0, 8.0, 0f, 0f, System.currentTimeMillis());
		assertEquals(Color.BLACK, ((ColorDrawable) activity.findViewById(R.id.main_layout).getBackground()).getColor());
		assertEquals(Color.WHITE, value.getCurrentTextColor());

		phone.prefs.edit().putInt("solar_elevation", -90).commit();
		phone.fix(50.0, 8.0, 0f, 0f, System.currentTimeMillis() + 1000);
		assertEquals(Color.WHITE, ((ColorDrawable) activity.findViewById(R.id.main_layout).getBackground()).getColor());
		assertEquals(Color.BLACK, value.getCurrentTextColor());
	}
}
