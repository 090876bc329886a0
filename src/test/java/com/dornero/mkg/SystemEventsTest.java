/*
 * Checks that a boot broadcast starts the service only when start_on_boot is on, and that
 * analytics hits are recorded during a trip only when google_analytics_key is on. The tracker's
 * hits list is shared, so tripWithAnalytics clears it before each run.
 */
package com.dornero.mkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;

import com.dornero.mkg.host.Phone;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Start on boot, analytics events. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
	private final Phone phone = new Phone();

	@Test
	public void bootStartsTheServiceOnlyWithStartOnBoot() {
		phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		phone.pump(20);
		// With start_on_boot unset, the receiver starts nothing.
		assertNull(shadowOf(phone.app).getNextStartedService());

		phone.prefs.edit().putBoolean("start_on_boot", true).commit();
		phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		phone.pump(20);
		Intent started = shadowOf(phone.app).getNextStartedService();
		assertEquals(GeoObdService.class.getName(), started.getComponent().getClassName());
		// The started intent carries the receiver's own boot action.
		assertEquals(GeoObdBroadcastReceiver.BOOT_COMPLETED, started.getAction());
	}

	private static List<String> hitsOf(List<Map<String, String>> hits, String field) {
		List<String> values = new ArrayList<String>();
		for (Map<String, String> hit : hits) {
			values.add(hit.get(field));
		}
		return values;
	}

	/** Runs a trip from the start with google_analytics_key set as given; returns the hits. */
	private List<Map<String, String>> tripWithAnalytics(boolean allowed) {
		List<Map<String, String>> hits = EasyTracker.getInstance(phone.app).hits;
		hits.clear();
		phone.prefs.edit().putBoolean("google_analytics_key", allowed).commit();
		phone.launch();
		// Delivers a start command with start id 2 to the service that the launch created.
		phone.service.withIntent(new Intent(phone.app, GeoObdService.class)).startCommand(0, 2);
		TripTest.drive(phone, null, "mkg-", null);
		// The phone is closed before returning, so the list also holds anything recorded during
		// shutdown.
		phone.close();
		return hits;
	}

	@Test
	public void analyticsEventsAreNotSentWhenRefused() {
		assertTrue(tripWithAnalytics(false).isEmpty());
	}

	@Test
	public void analyticsEventsAreSentWhenAllowed() {
		List<Map<String, String>> hits = tripWithAnalytics(true);
		// Screen, category and action are each looked for across all hits, not on one single hit.
		assertTrue(hitsOf(hits, MapBuilder.SCREEN).contains(GeoObdActivity.class.getName()));
		assertTrue(hitsOf(hits, MapBuilder.CATEGORY).contains(GeoObdService.class.getName()));
		assertTrue(hitsOf(hits, MapBuilder.ACTION).contains("dumpStats"));
	}
}
