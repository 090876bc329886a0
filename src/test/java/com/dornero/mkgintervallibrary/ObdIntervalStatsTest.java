/*
 * Feeds single OBD replies, each a PID value with a time in milliseconds, into the
 * ObdIntervalStats of an IntervalStats and checks the figures it keeps. One test opens two
 * intervals between replies and expects the MAF sum to run on across them. The other checks the
 * manifold pressure sum, how ObdStats.summarizeOs carries it into a trip, and its conversion to
 * gallons per 100 miles.
 */
package com.dornero.mkgintervallibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.text.DecimalFormat;

/** The OBD figures an interval keeps, as the trip recorder feeds them. */
public class ObdIntervalStatsTest {

	private static void reply(IntervalStats interval, ObdResultPids pid, long value, long time) {
		ObdResult result = new ObdResult(pid);
		result.setPidValue(value);
		interval.getObdIntStats().UpdateObdInterval(result, time);
	}

	@Test
	public void intervalsStartFreshButSumsRunOnAcrossThem() {
		IntervalStats interval = new IntervalStats();
		reply(interval, ObdResultPids.PID_MAF, 1000, 1000);  // a car without the equivalence ratio PID
		interval.initInterval(1500, 65.0, 25.0);             // a tile without any RPM reply
		interval.initInterval(1800, 65.0, 25.1);
		reply(interval, ObdResultPids.PID_RPM, 8000, 1900);
		reply(interval, ObdResultPids.PID_RPM, 12000, 2000);
		reply(interval, ObdResultPids.PID_MAF, 1000, 2000);
		ObdIntervalStats stats = interval.getObdIntStats();
		assertEquals(8000, stats.getMinRpm());
		assertEquals(12000, stats.getMaxRpm());
		// The MAF replies come at 1000 and 2000 ms, so the sum is ratio 32768 times value 1000
		// times 1000 ms; the two initInterval calls in between do not reset it.
		assertEquals(32768L * 1000 * 1000, stats.getSumMaf());  // ratio 1.0, 10 g/s for 1000 ms
	}

	@Test
	public void mapFuelWaitsForRpmIsSummedOnceAndShownPer100Miles() {
		IntervalStats interval = new IntervalStats();
		reply(interval, ObdResultPids.PID_INTAKE_TEMP, 60, 900);
		reply(interval, ObdResultPids.PID_CMD_EQUIV_RATIO, 32769, 950);
		reply(interval, ObdResultPids.PID_MANI_AIR_PRESS, 41, 1000);
		reply(interval, ObdResultPids.PID_MANI_AIR_PRESS, 41, 1501);  // no RPM reply yet: nothing summed
		reply(interval, ObdResultPids.PID_RPM, 8000, 1600);
		reply(interval, ObdResultPids.PID_MANI_AIR_PRESS, 41, 2000);
		ObdIntervalStats stats = interval.getObdIntStats();
		long map = stats.getIntervalMap();
		// 499 is the time in ms from the pressure reply at 1501 to the one at 2000. It is the only
		// span counted, since the RPM reply came at 1600. 41 and 32769 are the pressure and ratio
		// replies.
		assertEquals((long) (8000L * 499 * 41 * 32769 * ObdIntervalStats.volumetricEfficiency(2000) / 293), map);

		ObdIntervalStats trip = new ObdIntervalStats();
		ObdStats.summarizeOs(trip, stats);
		assertEquals(map, trip.getIntervalMap());

		String raw = stats.getPresentMapMileage(MkgPresentation.RAW, 16.09344);
		// The RAW text has one character before the liters figure, which ends at the first space.
		// ENGLISH_NEW must show that figure over 3.785, per mile of the same distance, times 100,
		// to at most two decimals.
		double liters = Double.parseDouble(raw.substring(1, raw.indexOf(' ')));
		assertEquals(new DecimalFormat("#.##").format(liters / 3.785 / IntervalStats.metersToMiles(16.09344) * 100)
				+ " gal/100miles * Engine Displacement", stats.getPresentMapMileage(MkgPresentation.ENGLISH_NEW, 16.09344));
	}
}
