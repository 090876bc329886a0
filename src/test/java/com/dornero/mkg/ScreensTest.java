/*
 * Drives the main activity's menu on a Robolectric phone and checks the screens it opens: the
 * display chooser, settings, about and exit. It also checks that settings and the chooser are
 * refused while the phone is moving. JUnit makes a new instance per test, so each test gets a new
 * Phone, and close resets the static PID support bits so support set here does not leak into other
 * tests. Screens are opened through the open helper, which builds each screen from the intent the
 * menu click started, so the screen sees the extras the app sent.
 */
package com.dornero.mkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dornero.mkg.host.Phone;
import com.dornero.mkgintervallibrary.ObdResultPids;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Choosing displays, settings, about, exit. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Phone phone = new Phone();

	@After
	public void close() {
		ObdUpdate.resetPidSupported();
		phone.close();
	}

	/** Picks the menu item and opens the screen it started, with the intent it was given. */
	private <T extends android.app.Activity> ActivityController<T> open(int menuItem, Class<T> screen) {
		phone.clickMenu(menuItem);
		Intent intent = shadowOf(phone.activity.get()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/**
	 * getView gets no view to reuse, so each call inflates a new row; checkbox state seen across
	 * calls must therefore live in the adapter's items. Throws an AssertionError naming the
	 * display when no row holds it.
	 */
	private static CheckBox box(ListView list, DisplayList display) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((DisplayChoice) list.getAdapter().getItem(i)).choiceItem == display) {
				return (CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.displayCheckBox);
			}
		}
		throw new AssertionError(display.toString());
	}

	@Test
	public void chosenDisplaysAreSavedInTickOrderAndTheServiceShowsThem() {
		phone.launch();
		ObdUpdate.setPidSupported(ObdResultPids.PID_RPM.getPidIndex());  // this car has no coolant PID
		ActivityController<GeoObdDisplay> display = open(R.id.menu_display, GeoObdDisplay.class);
		ListView list = (ListView) display.get().findViewById(R.id.listviewDisplay);

		assertFalse(box(list, DisplayList.BEARING).isEnabled());  // the last chosen one stays
		// With coolant unsupported, its box is disabled as well.
		assertFalse(box(list, DisplayList.COOLANT_TEMP_C).isEnabled());
		assertEquals("Engine RPM", box(list, DisplayList.RPM).getText().toString());
		box(list, DisplayList.RPM).setChecked(true);
		box(list, DisplayList.SPEED_KPH).setChecked(true);
		// Once other boxes are ticked, bearing may be unticked again.
		assertTrue(box(list, DisplayList.BEARING).isEnabled());
		box(list, DisplayList.TRIP_TIME).setChecked(true);
		assertFalse(box(list, DisplayList.AVGKPH).isEnabled());  // four slots are full
		box(list, DisplayList.TRIP_TIME).setChecked(false);
		assertTrue(box(list, DisplayList.AVGKPH).isEnabled());

		// Destroying the chooser saves the ticks; the pump lets the activity and service react to
		// the saved preference.
		display.pause().stop().destroy();
		phone.pump(50);
		// Keys are saved in tick order, with bearing first because it was already ticked at
		// launch.
		assertEquals("bearing:rpm:gpskmh", phone.prefs.getString("display_items", null));
		assertEquals(3, phone.activity.get().mNumDisplays);
		assertEquals(Arrays.asList(DisplayList.BEARING, DisplayList.RPM, DisplayList.SPEED_KPH), phone.service.get().toDisplay);
	}

	@Test
	public void aSavedDisplayThatNoLongerExistsIsDropped() {
		phone.prefs.edit().putString("display_items", "retired:rpm").commit();
		phone.launch();
		ActivityController<GeoObdDisplay> display = open(R.id.menu_display, GeoObdDisplay.class);
		display.pause().stop().destroy();
		// The unknown key is removed when the chooser saves, leaving only rpm.
		assertEquals("rpm", phone.prefs.getString("display_items", null));
	}

	@Test
	public void settingsStoreEachKeyWithItsTypeAndTheServiceReacts() throws Exception {
		// Pairs an adapter so it appears in the device list, then stops it so no OBD traffic runs
		// during the test.
		phone.pairAdapter().stop();
		phone.launch();
		phone.battery(90, BatteryManager.BATTERY_PLUGGED_AC);
		// The fix gives the solar-elevation summary a position to work from.
		phone.fix(50.0, 8.0, 0f, 0f, System.currentTimeMillis());
		GeoObdPreference settings = open(R.id.menu_settings, GeoObdPreference.class).get();

		for (String key : new String[] {"log_without_power", "idle_notification", "start_on_boot", "reverse_video", "efficiency_color",
				"fuel_cost_liters", "find_my_car", "privacy_upload", "google_analytics_key"}) {
			assertTrue(key, settings.findPreference(key) instanceof CheckBoxPreference);
		}
		for (String key : new String[] {"fuel_cost", "currency_name", "upload_url"}) {
			assertTrue(key, settings.findPreference(key) instanceof EditTextPreference);
		}
		// Defaults: privacy distance "1" and find_my_car ticked.
		assertEquals("1", ((ListPreference) settings.findPreference("privacy_distance")).getValue());
		assertTrue(((CheckBoxPreference) settings.findPreference("find_my_car")).isChecked());
		assertTrue(settings.findPreference("solar_elevation").getSummary().toString().contains("Sun now at"));

		ListPreference devices = (ListPreference) settings.findPreference("bluetooth_device");
		assertEquals("No OBD adapter", devices.getEntries()[0].toString());
		assertEquals("OBDII", devices.getEntries()[1].toString());
		assertEquals(Phone.ADAPTER_ADDRESS, devices.getEntryValues()[1].toString());
		// Choosing the first entry, the no-adapter value, updates the status line once the main
		// thread runs.
		devices.setValue(devices.getEntryValues()[0].toString());
		phone.pump(50);
		assertEquals(phone.app.getString(R.string.null_bluetooth_status), phone.statusLine());

		SeekBarPreference elevation = (SeekBarPreference) settings.findPreference("solar_elevation");
		View row = elevation.getView(null, new ListView(settings));
		SeekBar bar = (SeekBar) ((ViewGroup) row.findViewById(R.id.seekBarPrefBarContainer)).getChildAt(0);
		assertEquals(-6, phone.prefs.getInt("solar_elevation", 0));
		// The bar counts from -18, so the stored -6 is progress 12. Setting progress 8 stores -18
		// + 8 = -10, and the value label shows it.
		assertEquals(12, bar.getProgress());  // from -18
		bar.setProgress(8);
		assertEquals(-10, phone.prefs.getInt("solar_elevation", 0));
		assertEquals("-10", ((TextView) row.findViewById(R.id.seekBarPrefValue)).getText().toString());
		assertEquals("\u00b0", ((TextView) row.findViewById(R.id.seekBarPrefUnitsRight)).getText().toString());
	}

	@Test
	public void settingsAndDisplayAreRefusedWhileMoving() {
		phone.launch();
		phone.battery(90, BatteryManager.BATTERY_PLUGGED_AC);
		phone.menu();
		long now = System.currentTimeMillis();
		// A fix with speed 12 makes the phone count as moving.
		phone.fix(50.0, 8.0, 12f, 0f, now);
		phone.clickMenu(R.id.menu_settings);
		assertEquals(phone.app.getString(R.string.no_options_moving), ShadowToast.getTextOfLatestToast());
		phone.clickMenu(R.id.menu_display);
		// The chooser is refused too, and no activity is started.
		assertNull(shadowOf(phone.activity.get()).getNextStartedActivity());
		assertFalse(phone.menu().findItem(R.id.menu_settings).isEnabled());

		// This fix is a second older than the timeout, so the phone counts as stopped and settings
		// open again.
		phone.fix(50.0, 8.001, 12f, 0f, now - GeoObdActivity.GPSTIMEOUT - 1000);  // last movement over 10 s ago
		open(R.id.menu_settings, GeoObdPreference.class);
	}

	@Test
	public void theMenuComesBackOnTheMainThreadTenSecondsAfterMoving() throws Exception {
		phone.launch();
		phone.battery(90, BatteryManager.BATTERY_PLUGGED_AC);
		phone.menu();
		phone.fix(50.0, 8.0, 12f, 0f, System.currentTimeMillis());
		assertFalse(phone.menu().findItem(R.id.menu_display).isEnabled());
		Thread.sleep(GeoObdActivity.GPSTIMEOUT + 500);  // the timer fires; the main thread has not run
		assertFalse(phone.menu().findItem(R.id.menu_display).isEnabled());
		phone.pump(20);
		// Pumping the main looper runs the re-enable that the timer posted.
		assertTrue(phone.menu().findItem(R.id.menu_display).isEnabled());
	}

	@Test
	public void aboutShowsTheAboutText() {
		phone.launch();
		GeoObdAbout about = open(R.id.menu_about, GeoObdAbout.class).get();
		assertEquals(phone.app.getString(R.string.about), ((TextView) about.findViewById(R.id.aboutText)).getText().toString());
		assertNotNull(((ImageView) about.findViewById(R.id.imageView1)).getDrawable());
	}

	@Test
	public void exitUnbindsStopsTheServiceAndCloses() {
		phone.launch();
		phone.clickMenu(R.id.menu_exit);
		// One service connection is unbound and one stop of the service is recorded, and the
		// activity is finishing.
		assertEquals(1, shadowOf(phone.app).getUnboundServiceConnections().size());
		assertEquals(GeoObdService.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
		assertTrue(phone.activity.get().isFinishing());
	}
}
