/*
 * The phone around the app, played under Robolectric: what Android and the hardware do in a
 * phone (service start and binding, battery broadcasts, GPS fixes, the paired Bluetooth adapter,
 * mounted storage) done here by hand, as shared/ANDROID-NOTES.md describes. Used by the start
 * command (PhoneHost) and by the tests.
 */
package com.dornero.mkg.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.TextView;

import com.dornero.mkg.GeoObdActivity;
import com.dornero.mkg.GeoObdService;
import com.dornero.mkg.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collections;

public class Phone {
	public static final String ADAPTER_ADDRESS = "00:1D:A5:68:98:8B";
	static final int[] NAMES = {R.id.display_name0, R.id.display_name1, R.id.display_name2, R.id.display_name3};
	static final int[] VALUES = {R.id.display_value0, R.id.display_value1, R.id.display_value2, R.id.display_value3};
	static final int[] UNITS = {R.id.display_units0, R.id.display_units1, R.id.display_units2, R.id.display_units3};

	public final Application app = RuntimeEnvironment.getApplication();
	public final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	public final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	public ServiceController<GeoObdService> service = null;
	public ActivityController<GeoObdActivity> activity = null;
	private Menu menu = null;
	private int batteryLevel = 80;
	private int batteryPlugged = 0;

	public Phone() {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Bluetooth on, the ELM327 stand-in of a car with a VIN paired and chosen under bluetooth_device, and running. */
	public Elm327StandIn pairAdapter() throws IOException {
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADAPTER_ADDRESS);
		shadowOf(device).setName("OBDII");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		prefs.edit().putString("bluetooth_device", ADAPTER_ADDRESS).commit();
		Elm327StandIn elm = new Elm327StandIn(device);
		elm.vin = "1FTEX1EM5EFA12345";  // a CAN car answers 09 02
		elm.start();
		return elm;
	}

	/** The trip server stand-in, with upload_url pointing at it. */
	public UploadReceiver startUploadReceiver(File folder) throws Exception {
		UploadReceiver receiver = new UploadReceiver(folder);
		prefs.edit().putString("upload_url", receiver.url()).commit();
		return receiver;
	}

	/** Starts GeoObdService as Android would and registers its binder for the activity's bind. */
	public GeoObdService startService(Intent intent) {
		service = Robolectric.buildService(GeoObdService.class, intent).create().startCommand(0, 1);
		// A phone always holds a sticky battery state, which Android hands to a new receiver after
		// the call that registers it; Robolectric hands it over inside that call, so it is sent
		// once the service stands.
		battery(batteryLevel, batteryPlugged);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GeoObdService.class),
				service.get().onBind(intent));
		pump(50);
		return service.get();
	}

	/** Starts the service, then launches the launcher activity. */
	public GeoObdActivity launch() {
		startService(new Intent(app, GeoObdService.class));
		activity = Robolectric.buildActivity(GeoObdActivity.class).setup();
		pump(100);
		return activity.get();
	}

	/** Ends the screen and the service, as leaving the app and stopping the service would. */
	public void close() {
		if (activity != null && !activity.get().isDestroyed()) {
			activity.pause().stop().destroy();
		}
		if (service != null) {
			service.destroy();
		}
		pump(20);
	}

	/** The sticky battery broadcast: plugged is BatteryManager.BATTERY_PLUGGED_AC, _USB or 0. */
	public void battery(int level, int plugged) {
		batteryLevel = level;
		batteryPlugged = plugged;
		if (service == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
		intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
		app.sendStickyBroadcast(intent);
		pump(100);
	}

	/** A GPS fix at the given time, then the app runs for a moment. */
	public void fix(double lat, double lon, float speed, float bearing, long time) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setSpeed(speed);
		loc.setBearing(bearing);
		// Every fix reports 5 m accuracy; a real receiver reports its own estimate with each fix.
		loc.setAccuracy(5f);
		loc.setTime(time);
		shadowOf(locationManager).simulateLocation(loc);
		pump(20);
	}

	/** Lets the app run for about the given time: the main looper runs what the other threads posted. */
	public void pump(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pumps until the condition holds or the time is up; returns whether it held. */
	public boolean pumpUntil(long millis, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pump(20);
		}
		return true;
	}

	/** The options menu as the window builds it: created once, prepared before each showing. */
	public Menu menu() {
		if (menu == null) {
			menu = new RoboMenu(activity.get());
			activity.get().onCreateOptionsMenu(menu);
		}
		activity.get().onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Opens the menu and picks the item, then lets the app run. */
	public void clickMenu(int itemId) {
		activity.get().onOptionsItemSelected(menu().findItem(itemId));
		pump(50);
	}

	/** What display slot n of the main screen shows: name, value and units. */
	public String slot(int n) {
		GeoObdActivity act = activity.get();
		return text(act, NAMES[n]) + " | " + text(act, VALUES[n]) + " | " + text(act, UNITS[n]);
	}

	public String chargerLine() {
		return text(activity.get(), R.id.charger_state);
	}

	public String statusLine() {
		return text(activity.get(), R.id.error_message);
	}

	private static String text(GeoObdActivity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/** The trip files exported to Downloads whose names start with prefix. */
	public File[] exports(final String prefix) {
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(prefix) && name.endsWith(".kml");
			}
		});
		return (files == null) ? new File[0] : files;
	}
}
