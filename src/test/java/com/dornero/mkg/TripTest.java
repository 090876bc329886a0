/*
 * Drives a route through the running app and checks what comes out at trip end: the KML export
 * with its start and end tiles trimmed, the cell tower seen on the way, one upload, the saved car
 * position, private and invisible trips, and the hundred-file limit. drive, kml and carSpot are
 * static so other test classes reuse them. In drive, plugging and unplugging the charger bracket
 * the trip. Uploads go to a receiver writing into a temporary folder that the rule deletes after
 * each test.
 */
package com.dornero.mkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.MenuItem;

import com.dornero.mkg.host.Phone;
import com.dornero.mkg.host.UploadReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/** Trip export, private trips, cell towers in the trip, trip upload. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// east along 65.0012 N from minute tile 1527 across tiles 1528, 1529 and 1530 (one minute of
	// longitude is 1/60 degree)
	static final double[] LONS = {25.4600, 25.4640, 25.4700, 25.4760, 25.4800, 25.4860, 25.4920, 25.5010, 25.5040};

	/** Plugs the charger, drives the route, unplugs, and waits for the export and the upload. */
	static void drive(Phone phone, UploadReceiver uploads, String prefix, Runnable inTileOne) {
		phone.battery(90, BatteryManager.BATTERY_PLUGGED_AC);
		long t = System.currentTimeMillis();
		for (int i = 0; i < LONS.length; i++) {
			// Fix times step 15 s apart although the fixes are fed in a tight loop, so the trip's
			// timing comes from the fix times.
			phone.fix(65.0012, LONS[i], 20f, 90f, t + i * 15000L);
			// After the fourth fix, at 25.476 in tile 1528, the callback runs, so its effects land
			// inside the kept part of the trip.
			if (i == 3 && inTileOne != null) {
				inTileOne.run();
			}
		}
		phone.battery(90, 0);
		// Waits for an export with the prefix and, when a receiver is given, for its first upload.
		// The result is ignored, so later assertions catch a timeout.
		phone.pumpUntil(10000, () -> phone.exports(prefix).length > 0 && (uploads == null || !uploads.received().isEmpty()));
		// A short extra pump lets tasks queued after the export run.
		phone.pump(200);
	}

	static String kml(Phone phone, String prefix) throws Exception {
		File[] files = phone.exports(prefix);
		// Expects exactly one export with the prefix, so callers must delete earlier ones.
		assertEquals(1, files.length);
		return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
	}

	static Properties carSpot(Phone phone) throws Exception {
		File file = new File(phone.app.getFilesDir(), "findMyCarFile");
		if (!file.exists()) {
			// No file means no car spot was saved.
			return null;
		}
		Properties spot = new Properties();
		spot.load(new FileInputStream(file));
		return spot;
	}

	@Test
	public void tripEndExportsTheTrimmedTripUploadsItOnceAndSavesTheCarSpot() throws Exception {
		Phone phone = new Phone();
		UploadReceiver uploads = phone.startUploadReceiver(folder.newFolder());
		phone.launch();
		drive(phone, uploads, "mkg-", () -> {
			TelephonyManager tm = (TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE);
			GsmCellLocation cell = new GsmCellLocation();
			// Location area 12 and cell 3456 appear in the KML as gsm:12-3456.
			cell.setLacAndCid(12, 3456);
			shadowOf(tm).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(-75, 0, 0),
					new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
			shadowOf(tm).setCellLocation(cell);
			phone.pump(50);
		});

		String kml = kml(phone, "mkg-");
		assertTrue(kml.contains("25.47"));  // the interval inside tile 1528 stays
		assertFalse(kml.contains("25.46,"));  // the start tile is trimmed
		assertFalse(kml.contains("25.504"));  // so is the end tile
		assertTrue(kml.contains("gsm:12-3456"));
		assertEquals(1, uploads.received().size());
		assertEquals(phone.exports("mkg-")[0].getName(), uploads.received().get(0));
		assertEquals("65.0012", carSpot(phone).getProperty("Lat"));

		// the next connectivity broadcast sends nothing again
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		phone.pump(50);
		Intent upload = shadowOf(phone.app).getNextStartedService();
		// Skips other started services until the connectivity one. Robolectric does not deliver
		// it, so it is passed to the service by hand.
		while (!GeoObdBroadcastReceiver.CONNECTIVITY_CHANGE.equals(upload.getAction())) {
			upload = shadowOf(phone.app).getNextStartedService();
		}
		phone.service.withIntent(upload).startCommand(0, 2);
		phone.pump(1000);
		// The count stays at 1: a trip already sent is not sent again.
		assertEquals(1, uploads.received().size());
	}

	@Test
	public void privacyUploadKeepsTheTripPrivateAndSendsNothing() throws Exception {
		Phone phone = new Phone();
		UploadReceiver uploads = phone.startUploadReceiver(folder.newFolder());
		phone.prefs.edit().putBoolean("privacy_upload", true).commit();
		phone.launch();
		drive(phone, null, "privatemkg-", null);
		phone.pump(1000);
		// A private trip is exported under its own prefix only, and it is neither uploaded nor
		// used for the car spot.
		assertEquals(1, phone.exports("privatemkg-").length);
		assertEquals(0, phone.exports("mkg-").length);
		assertTrue(uploads.received().isEmpty());
		assertNull(carSpot(phone));
	}

	@Test
	public void theNextTripAlsoNamesTheAppAndDevice() throws Exception {
		Phone phone = new Phone();
		phone.launch();
		drive(phone, null, "mkg-", null);
		phone.exports("mkg-")[0].delete();
		// The second trip runs in the same app process, and its KML still names the app version
		// and device model.
		drive(phone, null, "mkg-", null);
		String kml = kml(phone, "mkg-");
		String version = phone.app.getPackageManager().getPackageInfo(phone.app.getPackageName(), 0).versionName;
		assertTrue(kml.contains("<mkg:swvers>" + version + "</mkg:swvers>"));
		assertTrue(kml.contains("<mkg:devmodel>" + Build.MODEL + "</mkg:devmodel>"));
	}

	@Test
	public void onlyTheNewestHundredTripFilesAreKept() throws Exception {
		Phone phone = new Phone();
		phone.prefs.edit().putBoolean("privacy_upload", true).commit();
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		// Seeds 100 older private files. The new trip makes 101, so the oldest, the one ending
		// -00, must be removed.
		for (int i = 0; i < 100; i++) {
			new File(downloads, String.format("privatemkg-2020-01-01T00-%02d.kml", i)).createNewFile();
		}
		phone.launch();
		drive(phone, null, "privatemkg-", null);
		assertTrue(phone.pumpUntil(10000, () -> !new File(downloads, "privatemkg-2020-01-01T00-00.kml").exists()));
		assertEquals(100, phone.exports("privatemkg-").length);
		assertTrue(new File(downloads, "privatemkg-2020-01-01T00-01.kml").exists());
	}

	@Test
	public void makePrivateGoesNormalPrivateInvisibleAndInvisibleExportsNothing() {
		Phone phone = new Phone();
		phone.launch();
		GeoObdService service = phone.service.get();
		MenuItem item = phone.menu().findItem(R.id.make_private);
		assertEquals(phone.app.getString(R.string.make_private), item.getTitle().toString());
		phone.clickMenu(R.id.make_private);
		// Each click moves the trip one step: normal, private, invisible, after which the item is
		// disabled.
		assertEquals(phone.app.getString(R.string.make_private_do_not_save), item.getTitle().toString());
		assertEquals(GeoObdServicePrivateTrip.PRIVATE, service.mTripPrivacy);
		phone.clickMenu(R.id.make_private);
		assertEquals(phone.app.getString(R.string.make_private_invisible), item.getTitle().toString());
		assertFalse(item.isEnabled());
		assertEquals(GeoObdServicePrivateTrip.INVISIBLE, service.mTripPrivacy);

		// Checked with an empty prefix for any export: the invisible trip writes none, and the
		// trip's end sets privacy back to normal.
		drive(phone, null, "", null);
		assertEquals(0, phone.exports("").length);
		assertEquals(GeoObdServicePrivateTrip.NORMAL, service.mTripPrivacy);
	}
}
