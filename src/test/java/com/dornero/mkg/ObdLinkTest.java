/*
 * Runs the app on a Robolectric phone paired with a scripted OBD adapter and checks that adapter
 * replies reach the four display slots, the status line, the car image tint, the fault button and
 * the exported trip. Each test calls phoneWithAdapter first, which fills the phone and elm fields;
 * stopAdapter closes both after the test, so a test that skipped that helper would fail in
 * teardown. Every test plugs in the charger after launch and before waiting on adapter values.
 */
package com.dornero.mkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;

import com.dornero.mkg.host.Elm327StandIn;
import com.dornero.mkg.host.Phone;
import com.dornero.mkgintervallibrary.ObdIntervalStats;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** The OBD link, OBD figures on the displays, OBD statistics in the trip. */
@RunWith(RobolectricTestRunner.class)
public class ObdLinkTest {
	/**
	 * Set by phoneWithAdapter and stopped in stopAdapter. The tests also declare a local phone
	 * that refers to the same object as this field.
	 */
	private Elm327StandIn elm = null;
	private Phone phone = null;

	@After
	public void stopAdapter() {
		phone.close();
		elm.stop();
	}

	/**
	 * Stores the chosen display keys, separated by colons, before pairing so the app reads them at
	 * launch. It then gives the adapter fixed sensor values that the assertions below depend on,
	 * such as 2000 rpm and 50 km/h.
	 */
	private Phone phoneWithAdapter(String displays) throws Exception {
		phone = new Phone();
		phone.prefs.edit().putString("display_items", displays).commit();
		elm = phone.pairAdapter();
		elm.rpm = 2000;
		elm.coolantC = 50;
		elm.speedKmh = 50;
		elm.mafGramsPerSecond = 12.5;
		elm.manifoldKpa = 40;
		elm.intakeC = 20;
		return phone;
	}

	@Test
	public void adapterRepliesReachTheDisplaysAndTheTrip() throws Exception {
		Phone phone = phoneWithAdapter("rpm:coolantC:obdkmh:maflckm");
		phone.prefs.edit().putBoolean("efficiency_color", true).commit();
		GeoObdActivity activity = phone.launch();
		phone.battery(90, BatteryManager.BATTERY_PLUGGED_AC);
		// Waits up to 10 s on the fuel-rate slot, which needs both the air-flow and speed replies.
		// The assertions below then take all four slots as filled.
		assertTrue(phone.pumpUntil(10000, () -> phone.slot(3).contains("8.33")));
		assertEquals("Obd Running", phone.statusLine());
		assertEquals("Engine RPM | 2000 | RPM", phone.slot(0));
		assertEquals("Coolant Temp |  50 | \u00b0C", phone.slot(1));
		assertEquals("Speed | 50 | km/h (OBD)", phone.slot(2));
		assertEquals("Fuel Rate | 8.33 | l/100km", phone.slot(3));

		// cold engine: the car image is tinted blue, (120 - 90) * 4 - 1 = 119 below white
		ImageView car = (ImageView) activity.findViewById(R.id.car_layer_iv);
		assertEquals(View.VISIBLE, car.getVisibility());
		PorterDuffColorFilter tint = (PorterDuffColorFilter) ((LayerDrawable) car.getDrawable()).getDrawable(0).getColorFilter();
		// Red and green are 255 - 119 = 136 while blue stays at 255.
		assertEquals(Color.argb(255, 136, 136, 255), tint.getColor());

		View milButton = activity.findViewById(R.id.lookupMilFault);
		assertEquals(View.GONE, milButton.getVisibility());
		// Turning the fault lamp on with two stored faults must make the hidden fault button
		// visible within 8 s of pumping.
		elm.milOn = true;
		elm.faultCount = 2;
		assertTrue(phone.pumpUntil(8000, () -> milButton.getVisibility() == View.VISIBLE));

		// The callback pumps 1.5 s while the route is inside tile 1528, giving the adapter time to
		// report during the trip so its VIN and maximum rpm reach the KML.
		TripTest.drive(phone, null, "mkg-", () -> phone.pump(1500));
		String kml = TripTest.kml(phone, "mkg-");
		assertTrue(kml.contains("<mkg:vin>1FTEX1EM0EFQQQQQQ</mkg:vin>"));
		assertTrue(kml.contains("<mkg:maxrpm>8000</mkg:maxrpm>"));
	}

	@Test
	public void aCarWithoutMafEstimatesFlowFromTheSavedDisplacement() throws Exception {
		Phone phone = phoneWithAdapter("maf");
		// Replaces the PIDs the adapter claims to support with a list that leaves out air flow, so
		// the MAF slot has to come from manifold pressure, rpm and the saved displacement.
		elm.pids = new int[] {0x05, 0x0B, 0x0C, 0x0D, 0x0F, 0x20};
		phone.prefs.edit().putInt("engine_displacement", 20).commit();
		phone.launch();
		phone.battery(90, BatteryManager.BATTERY_PLUGGED_AC);
		// The expected flow is recomputed here from fixed constants and from the volumetric
		// efficiency the library gives for 2000 rpm.
		double airFlowMoles = 40.0 * 8000 / (60 + 273.16 - 40.) / 480.0;
		double density = 28.97 * airFlowMoles * 2.0f * ObdIntervalStats.volumetricEfficiency(2000) / 8.31446;
		// Truncates rather than rounds to two places: 3.4567 becomes 345 after the long cast, then
		// 3.45, formatted as "3.45" with a US decimal point.
		String expected = String.format(Locale.US, "%1.2f", ((long) (density * 100)) / 100.);
		assertTrue(phone.pumpUntil(10000, () -> phone.slot(0).contains(expected)));
		// For this estimated value the unit text ends in an asterisk.
		assertEquals("Mass Air Flow | " + expected + " | g/s*", phone.slot(0));
	}

	@Test
	public void aSilentAdapterIsRestartedAndRunsAgain() throws Exception {
		Phone phone = phoneWithAdapter("rpm");
		phone.launch();
		phone.battery(90, BatteryManager.BATTERY_PLUGGED_AC);
		assertTrue(phone.pumpUntil(10000, () -> phone.slot(0).contains("2000")));
		// A silent adapter stops answering, so the app has to notice the missing replies and
		// restart the link.
		elm.silent = true;
		assertTrue(phone.pumpUntil(15000, () -> "Obd restarting".equals(phone.statusLine())));
		phone.pump(5000);  // a restart waits 10 s
		// Mid-way through that wait the status is unchanged and connections() is still 1, so no
		// reconnect happened early.
		assertEquals("Obd restarting", phone.statusLine());
		assertEquals(1, elm.connections());
		elm.silent = false;
		elm.rpm = 3000;
		assertTrue(phone.pumpUntil(15000, () -> phone.slot(0).contains("3000")));
		assertEquals("Obd Running", phone.statusLine());
		// The count rising to 2 and the slot reaching 3000 show that replies flow again only over
		// a new connection.
		assertEquals(2, elm.connections());
	}

	@Test
	public void noDeviceIsReportedAndGpsLoggingGoesOn() throws Exception {
		Phone phone = phoneWithAdapter("rpm");
		// Selecting the null adapter address from resources makes the app report that status at
		// launch, while GPS still gets exactly one location request.
		phone.prefs.edit().putString("bluetooth_device", phone.app.getString(R.string.null_bluetooth_mac_address)).commit();
		phone.launch();
		phone.battery(90, BatteryManager.BATTERY_PLUGGED_AC);
		assertEquals(phone.app.getString(R.string.null_bluetooth_status), phone.statusLine());
		assertEquals(1, shadowOf(phone.locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());

		// Bluetooth is then switched off and a real adapter address saved. The preference change
		// alone brings the new status, and a GPS request count still at 1 shows the location
		// request was neither dropped nor duplicated.
		shadowOf(((BluetoothManager) phone.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
		phone.prefs.edit().putString("bluetooth_device", Phone.ADAPTER_ADDRESS).commit();
		assertTrue(phone.pumpUntil(5000, () -> "No bluetooth device".equals(phone.statusLine())));
		assertEquals(1, shadowOf(phone.locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
	}
}
