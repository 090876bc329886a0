/*
 * Checks the rules beneath recording, display and export: minute-tile transitions, privacy
 * trimming in the KML export, which display keys the service keeps, fuel-price parsing, the
 * efficiency colour scale, solar position, adapter reply parsing, command back-off and the PID
 * support bitmap. The PID support bits in ObdUpdate are static and shared between tests, so
 * forgetSupport clears them after each one. Tests that set support bits rely on that reset to
 * start from the state where every PID is tried.
 */
package com.dornero.mkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Environment;

import com.dornero.mkg.host.Phone;
import com.dornero.mkgintervallibrary.IntervalStats;
import com.dornero.mkgintervallibrary.ObdResult;
import com.dornero.mkgintervallibrary.ObdResultPids;
import com.dornero.mkgintervallibrary.TripInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;
import java.util.TimeZone;

/** The rules that recording, display and export rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@After
	public void forgetSupport() {
		ObdUpdate.resetPidSupported();
	}

	@Test
	public void topoAlgorithmTransitions() {
		TopoAlgorithm topo = new TopoAlgorithm(new MkgPocTopoUpdate());
		// One minute of arc, so 50.5 * m lies in the middle of minute tile 50. Each point below
		// falls in the tile given by the whole minutes of its two coordinates.
		double m = 1 / 60.0;
		assertEquals(TopoAlgTransition.INIT, topo.point(50.5 * m, 10.5 * m));
		assertEquals(TopoAlgTransition.NONE, topo.point(50.6 * m, 10.7 * m));  // same tile
		assertEquals(TopoAlgTransition.TILE, topo.point(50.5 * m, 11.5 * m));  // out of the set {start}
		// Tile (51, 11) touches both (50, 10) and (50, 11), the two tiles seen so far, so no
		// transition is reported.
		assertEquals(TopoAlgTransition.NONE, topo.point(51.5 * m, 11.5 * m));  // a common neighbour
		assertEquals(TopoAlgTransition.NONE, topo.point(50.5 * m, 10.5 * m));  // back in the first tile
		// Tile (50, 12) is two minutes from the first tile, so it counts as a new tile.
		assertEquals(TopoAlgTransition.TILE, topo.point(50.5 * m, 12.5 * m));
		topo.resetTopoAlgorithm();
		// After a reset the next point starts over with INIT, even in the tile just visited.
		assertEquals(TopoAlgTransition.INIT, topo.point(50.5 * m, 12.5 * m));
	}

	/**
	 * Builds a 10 s interval along a single latitude with accuracy fixed at 5; only the start and
	 * end longitudes differ between intervals.
	 */
	private static IntervalStats interval(double lat, double startLon, double endLon, long start) {
		IntervalStats stats = new IntervalStats();
		stats.initInterval(start, lat, startLon);
		stats.setEndLon(endLon);
		stats.setEndTime(start + 10000);
		stats.setWorstAccuracy(5);
		return stats;
	}

	/** Exports four intervals, minute tiles 1527 to 1530, and returns the file written, if any. */
	private static String export(Phone phone, String privacyDistance, double lat) throws Exception {
		// The privacy distance is stored as a string preference that the export reads.
		phone.prefs.edit().putString("privacy_distance", privacyDistance).commit();
		// The start longitudes times 60 give minutes 1527.6, 1528.2, 1529.1 and 1530.06. Only the
		// first interval starts in tile 1527, and the last lies wholly in tile 1530 (its end,
		// 25.504, is 1530.24).
		IntervalStats[] trip = {interval(lat, 25.460, 25.470, 1000000), interval(lat, 25.470, 25.485, 1010000),
				interval(lat, 25.485, 25.501, 1020000), interval(lat, 25.501, 25.504, 1030000)};
		// The export runs asynchronously, so the pump that follows gives it time to write the
		// file.
		new ExportKml(new TripInfo(), "mkg", phone.app, new GeoObdService().pidSupported).execute(trip);
		phone.pump(500);
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File[] files = dir.listFiles();
		// A null return means the export wrote nothing, as when trimming leaves no interval.
		if (files == null || files.length == 0) {
			return null;
		}
		String kml = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		// Deletes the file so the next call finds the downloads folder empty and reads only its
		// own export.
		files[0].delete();
		return kml;
	}

	@Test
	public void exportTrimsTheStartAndEndTiles() throws Exception {
		Phone phone = new Phone();
		String untrimmed = export(phone, "0", 65.0012);
		// With distance "0" nothing is trimmed, so both the first start longitude and the last end
		// longitude appear.
		assertTrue(untrimmed.contains("25.46,") && untrimmed.contains("25.504,"));
		String trimmed = export(phone, "1", 65.0012);
		assertFalse(trimmed.contains("25.46,"));   // starts in the start tile
		assertFalse(trimmed.contains("25.504,"));  // ends in the end tile
		assertFalse(trimmed.contains("25.501,"));  // ends in the end tile too
		assertTrue(trimmed.contains("25.47,") && trimmed.contains("25.485,"));
		assertEquals(null, export(phone, "10", 65.0012));   // 10x10 super tiles take in the whole trip
		String south = export(phone, "2", -33.0012);  // tile row -1981: its 2x2 super tile takes rows -1982 and -1981
		assertFalse(south.contains("25.46,") || south.contains("25.504,"));
		assertTrue(south.contains("25.47,") && south.contains("25.485,"));
	}

	@Test
	public void serviceKeepsOnlyKnownDisplays() {
		Phone phone = new Phone();
		GeoObdService service = phone.startService(new android.content.Intent(phone.app, GeoObdService.class));
		// The service picks up the new list from the preference change alone. The unknown key is
		// dropped and the known ones keep their order.
		phone.prefs.edit().putString("display_items", "gpskmh:nosuchkey:rpm").commit();
		assertEquals(Arrays.asList(DisplayList.SPEED_KPH, DisplayList.RPM), service.toDisplay);
		phone.prefs.edit().putString("display_items", "nosuchkey").commit();
		// When no known key remains, the list falls back to the bearing display instead of staying
		// empty.
		assertEquals(Arrays.asList(DisplayList.BEARING), service.toDisplay);
		// With privacy_upload on, the fuelcost and tripcostcm keys are removed as well, leaving
		// only rpm.
		phone.prefs.edit().putString("display_items", "fuelcost:rpm:tripcostcm").putBoolean("privacy_upload", true).commit();
		assertEquals(Arrays.asList(DisplayList.RPM), service.toDisplay);
		phone.close();
	}

	/**
	 * getDeclaredField looks only at the object's own class, so the field must be declared there
	 * and not in a superclass.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void fuelCostAndCurrencySettings() throws Exception {
		Phone phone = new Phone();
		GeoObdService service = phone.startService(new android.content.Intent(phone.app, GeoObdService.class));
		// A price with trailing text, or an empty one, gives a cost of 0. A currency code Java
		// does not know is shown as typed, and a known code is shown as its symbol. With
		// fuel_cost_liters false, the price is multiplied by the factor in the last row, so 4
		// becomes about 1.0568 per liter.
		Object[][] cases = {
				// fuel_cost, per liter, currency_name, cost per liter, currency shown
				{"1.5", true, "EUR", 1.5, Currency.getInstance("EUR").getSymbol()},
				{"1.5abc", true, "XYZ", 0.0, "XYZ"},
				{"", true, "XYZ", 0.0, "XYZ"},
				{"4", false, "$", 4 * 0.2642007926023778, "$"},
		};
		for (Object[] c : cases) {
			phone.prefs.edit().putString("fuel_cost", (String) c[0]).putBoolean("fuel_cost_liters", (Boolean) c[1])
					.putString("currency_name", (String) c[2]).commit();
			// A new ObdCommunication is built each round because it reads the price and currency
			// when created; obdShutdown stops it before the next round.
			ObdCommunication comm = new ObdCommunication(service.mServiceHandler, phone.prefs, phone.app, service.statUpdates, service.toDisplay, service);
			assertEquals((Double) c[3], (Double) field(comm.mObdUpdate, "mFuelCostPerLiter"), 1e-9);
			assertEquals(c[4], field(comm.mObdUpdate, "mFuelCurrency"));
			comm.obdShutdown();
		}
		phone.close();
	}

	@Test
	public void colourStops() {
		// Values at or below 0.1 clamp to pure green, 1.0 is white and 9.0 is pure red. In
		// between, the other channels fade toward white, as the 89 at 0.365 and at 3.1 shows.
		assertEquals(Color.argb(255, 0, 255, 0), RgbInterpolation.getColor(-1.0));
		assertEquals(Color.argb(255, 0, 255, 0), RgbInterpolation.getColor(0.1));
		assertEquals(Color.argb(255, 89, 255, 89), RgbInterpolation.getColor(0.365));
		assertEquals(Color.argb(255, 255, 255, 255), RgbInterpolation.getColor(1.0));
		assertEquals(Color.argb(255, 255, 89, 89), RgbInterpolation.getColor(3.1));
		assertEquals(Color.argb(255, 255, 0, 0), RgbInterpolation.getColor(9.0));
	}

	@Test
	public void solarPositionKnownCases() {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(2024, Calendar.JUNE, 21, 6, 0, 0);
		assertEquals(17.9, NOAACalculator.getSolarElevation(utc, 51.5, 0), 0.5);
		assertEquals(74.2, (NOAACalculator.getSolarAzimuth(utc, 51.5, 0) + 180) % 360, 0.5);  // from north
		utc.set(2024, Calendar.JUNE, 21, 12, 2, 0);  // solar noon at 0 E
		// At solar noon the elevation equals 90 minus the latitude plus the sun's declination of
		// 23.44 degrees, within 0.3.
		assertEquals(90 - 51.5 + 23.44, NOAACalculator.getSolarElevation(utc, 51.5, 0), 0.3);
		assertEquals(180, (NOAACalculator.getSolarAzimuth(utc, 51.5, 0) + 180) % 360, 1.0);
		utc.set(2024, Calendar.DECEMBER, 21, 0, 0, 0);
		// At midnight UTC the sun here is more than 6 degrees below the horizon.
		assertTrue(NOAACalculator.getSolarElevation(utc, 51.5, 0) < -6);
	}

	/** Parses one adapter reply against the expected PID; returns whether it was accepted. */
	private static boolean parse(String reply, ObdResultPids expected, List<ObdResult> reported) {
		// A fresh parser for each call keeps buffered text from carrying over between replies. The
		// callback collects every result the parser reports, stamped with time 1000.
		ObdParse parse = new ObdParse();
		parse.parseInput(reply, 1000L, (result, time) -> reported.add(result));
		return parse.parseInterpret(new ObdResult(expected));
	}

	@Test
	public void adapterReplyFormats() {
		List<ObdResult> got = new ArrayList<ObdResult>();
		assertTrue(parse("7E8 03 41 0D 32 \r\r>", ObdResultPids.PID_VEH_SPEED, got));                // CAN 11 bit
		assertTrue(parse("18 DA F1 10 03 41 05 82 \r\r>", ObdResultPids.PID_COOLANT_TEMP, got));     // CAN 29 bit
		assertTrue(parse("48 6B 10 41 0F 3C 1F \r\r>", ObdResultPids.PID_INTAKE_TEMP, got));         // J1850
		assertTrue(parse("SEARCHING...\r7E8 04 41 0C 1F 40 \r\r>", ObdResultPids.PID_RPM, got));
		assertTrue(parse("7E8 06 41 00 BE 3E B8 11 \r\r>", ObdResultPids.PID_SUPPORT0, got));
		assertTrue(parse("7E8 10 14 49 02 01 31 46 54\r7E8 21 45 58 31 45 4D 35 45\r7E8 22 46 41 31 32 33 34 35\r\r>",
				ObdResultPids.PID_VIN, got));
		// Values are the raw data bytes joined in order with no scaling: speed 0x32, coolant 0x82,
		// and rpm 0x1F40, which is 8000 before any division. The support reply keeps all four
		// bytes, and the three VIN frames are joined into one string.
		assertEquals(Arrays.asList(0x32L, 0x82L, 0x3CL, 0x1F40L, 0xBE3EB811L, "1FTEX1EM0EFQQQQQQ"),
				Arrays.asList(got.get(0).getPidValue(), got.get(1).getPidValue(), got.get(2).getPidValue(),
						got.get(3).getPidValue(), got.get(4).getPidValue(), got.get(5).getPidValue()));
		// An echoed AT command followed by OK is accepted too.
		assertTrue(parse("AT E0\rOK\r\r>", ObdResultPids.ECHO_OFF, got));

		// Cleared so the check below can show that none of the rejected replies reported a result.
		got.clear();
		assertFalse(parse("NO DATA\r\r>", ObdResultPids.PID_AMBIENT, got));
		assertFalse(parse("UNABLE TO CONNECT\r\r>", ObdResultPids.PID_RPM, got));
		assertFalse(parse("BUS INIT: ...ERROR\r\r>", ObdResultPids.PID_RPM, got));
		assertFalse(parse("?\r\r>", ObdResultPids.ECHO_OFF, got));
		// multi-line replies that lost a line or frame
		assertFalse(parse("48 6B 10 49 02 01 00 00 00 31 B4 \r48 6B 10 49 02 02 44 34 47 50 B5 \r\r>", ObdResultPids.PID_VIN, got));
		assertFalse(parse("7E8 10 14 49 02 01 31 46 54\r7E8 21 45 58 31 45 4D 35 45\r\r>", ObdResultPids.PID_VIN, got));
		assertFalse(parse("18 DA F1 10 10 14 49 02 01 31 46 54\r18 DA F1 10 21 45 58 31 45 4D 35 45\r\r>", ObdResultPids.PID_VIN, got));
		// None of the rejected replies above reported anything.
		assertTrue(got.isEmpty());
		// A headerless reply in no known form is rejected too but, unlike the cases above, it is
		// reported as an ERROR result.
		assertFalse(parse("41 0D\r\r>", ObdResultPids.PID_VEH_SPEED, got));
		assertEquals(ObdResultPids.ERROR, got.get(0).getResultPid());  // unknown format is reported
	}

	@Test
	public void failedCommandsBackOffAndUnsupportedPidsAreSkipped() {
		ObdResults results = new ObdResults(System.currentTimeMillis());
		ObdResult rpm = results.obdResultArray[ObdResultPids.PID_RPM.ordinal()];
		// Each failure triples the wait from 2 s: 2000, 6000, 18000, 54000, 162000, then a cap of
		// 486000, so the seventh failure waits as long as the sixth.
		long[] delays = {2000, 6000, 18000, 54000, 162000, 486000, 486000};
		for (long delay : delays) {
			long before = System.currentTimeMillis();
			results.currentCommandError(rpm);
			// The clock is read before and after the call, so the bounds hold however long the
			// call takes.
			assertTrue(rpm.getNextRunTime() >= before + delay && rpm.getNextRunTime() <= System.currentTimeMillis() + delay);
		}
		// With rpm pushed back, the queue still begins with the reset command.
		assertEquals(ObdResultPids.RESET, results.getNextObdToRun().getResultPid());  // first in order
		for (ObdResultPids setup : Arrays.asList(ObdResultPids.RESET, ObdResultPids.ECHO_OFF, ObdResultPids.AUTO_SEARCH,
				ObdResultPids.RAW_FORMAT, ObdResultPids.PID_SUPPORT0, ObdResultPids.PID_SUPPORT1, ObdResultPids.PID_SUPPORT2,
				ObdResultPids.PID_VIN, ObdResultPids.PID_MILSTAT)) {
			// Marks each setup command and one-time query as just run, so the next command has to
			// come from the PIDs after them.
			results.setObdResultSuccess(results.obdResultArray[setup.ordinal()], System.currentTimeMillis());
		}
		ObdUpdate.setPidSupported(ObdResultPids.PID_COOLANT_TEMP.getPidIndex());  // fuel status 03 unsupported
		// Setting one bit makes every unset PID count as unsupported, so the queue skips fuel
		// status and picks coolant.
		assertEquals(ObdResultPids.PID_COOLANT_TEMP, results.getNextObdToRun().getResultPid());
	}

	@Test
	public void supportBitmapWords() {
		assertTrue(ObdUpdate.getPidSupported(0x46));  // nothing known yet: everything is tried
		ObdUpdate.setPidSupported(0x01);
		ObdUpdate.setPidSupported(0x20);
		ObdUpdate.setPidSupported(0x21);
		assertTrue(ObdUpdate.getPidSupported(0x01) && ObdUpdate.getPidSupported(0x20) && ObdUpdate.getPidSupported(0x21));
		assertFalse(ObdUpdate.getPidSupported(0x02));
		assertFalse(ObdUpdate.getPidSupported(0x46));
		// PID 0x00 still counts as supported after bits are set.
		assertTrue(ObdUpdate.getPidSupported(0x00));
		// 0x100 is beyond the tracked PIDs and counts as unsupported.
		assertFalse(ObdUpdate.getPidSupported(0x100));
	}
}
