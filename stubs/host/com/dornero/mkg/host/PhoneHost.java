/*
 * The start command's host runner: plays the phone around the real app under Robolectric and
 * drives it with a drive file (CSV: second, latitude, longitude, speed m/s, bearing, rpm, coolant
 * C, intake C, MAF g/s, manifold kPa, throttle %). Not a test: the test command does not run it.
 * Arguments: the drive file, then optionally display_items keys such as gpskmh:rpm:coolantC:maflckm.
 */
package com.dornero.mkg.host;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * main runs drive through JUnitCore, so the Robolectric runner sets up the Android environment
 * that Phone and the app need before the method starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneHost {
	/**
	 * System properties carry main's arguments into drive, which the runner calls on its own
	 * instance with no parameters.
	 */
	static final String DRIVE = "mkg.drive";
	static final String DISPLAYS = "mkg.displays";

	public static void main(String[] args) {
		System.setProperty(DRIVE, new File(args.length > 0 ? args[0] : "stubs/sample-drive.csv").getAbsolutePath());
		System.setProperty(DISPLAYS, args.length > 1 ? args[1] : "");
		// Only the drive method runs. Each failure's trace is printed, and the exit code is 0 only
		// when it passed.
		Result result = new JUnitCore().run(Request.method(PhoneHost.class, "drive"));
		for (org.junit.runner.notification.Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void drive() throws Exception {
		List<double[]> rows = readDrive(new File(System.getProperty(DRIVE)));
		Phone phone = new Phone();
		String displays = System.getProperty(DISPLAYS, "");
		// An empty argument leaves the app's display_items preference as it was.
		if (displays.length() > 0) {
			phone.prefs.edit().putString("display_items", displays).commit();
		}
		// The adapter is paired and upload_url is written before launch, so both are in place when
		// the service starts.
		Elm327StandIn elm = phone.pairAdapter();
		UploadReceiver uploads = phone.startUploadReceiver(Files.createTempDirectory("mkg-uploads").toFile());
		phone.launch();
		// Phone.battery broadcasts only once a service exists, so this plug-in must come after
		// launch.
		phone.battery(90, BatteryManager.BATTERY_PLUGGED_AC);
		say("charger plugged: " + phone.chargerLine() + " / " + phone.statusLine());

		long start = System.currentTimeMillis();
		for (double[] row : rows) {
			// Column 3 is m/s, and times 3.6 gives km/h: 10 m/s is sent as 36 km/h.
			elm.speedKmh = (int) Math.round(row[3] * 3.6);
			elm.rpm = (int) row[5];
			elm.coolantC = (int) row[6];
			elm.intakeC = (int) row[7];
			elm.mafGramsPerSecond = row[8];
			elm.manifoldKpa = (int) row[9];
			elm.throttlePercent = row[10];
			// Column 0 is seconds from the start, so 12.5 becomes start plus 12500 ms. pumpUntil
			// waits in real time, up to 60 s, for that moment. Rows must rise in time, or the wait
			// ends at once.
			long time = start + (long) (row[0] * 1000);
			phone.pumpUntil(60000, () -> System.currentTimeMillis() >= time);
			phone.fix(row[1], row[2], (float) row[3], (float) row[4], time);
			phone.pump(1000);
			StringBuilder line = new StringBuilder(String.format("t=%4.0fs", row[0]));
			for (int i = 0; i < 4; i++) {
				line.append("  [").append(phone.slot(i)).append("]");
			}
			say(line + "  status: " + phone.statusLine() + "  charger: " + phone.chargerLine());
		}

		phone.battery(90, 0);
		say("charger unplugged: " + phone.statusLine() + " / " + phone.slot(0));
		// Waits up to 20 s for an export named mkg- and at least one upload. The result is
		// ignored, so the report shows whatever has arrived by then.
		phone.pumpUntil(20000, () -> phone.exports("mkg-").length > 0 && !uploads.received().isEmpty());
		// An empty prefix lists every .kml file in Downloads.
		for (File kml : phone.exports("")) {
			say("exported: " + kml + " (" + kml.length() + " bytes)");
		}
		File[] received = uploads.folder().listFiles();
		for (File f : received) {
			say("upload received: " + f + " (" + f.length() + " bytes)");
		}
		if (received.length == 0) {
			say("upload received: nothing");
		}
		uploads.stop();
		elm.stop();
	}

	/**
	 * The first line is skipped as a header and blank lines are skipped. Every cell must parse as
	 * a double, or the run fails. drive reads cells 0 to 10, so each row needs at least eleven.
	 */
	private static List<double[]> readDrive(File file) throws Exception {
		List<double[]> rows = new ArrayList<double[]>();
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			String line = in.readLine(); // header
			while ((line = in.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				String[] cells = line.split(",");
				double[] row = new double[cells.length];
				for (int i = 0; i < cells.length; i++) {
					row[i] = Double.parseDouble(cells[i].trim());
				}
				rows.add(row);
			}
		} finally {
			// Closing in finally releases the file even when a cell fails to parse.
			in.close();
		}
		return rows;
	}

	private static void say(String s) {
		System.out.println("[host] " + s);
	}
}
