/*
 * Stand-in for Google Analytics v3's EasyTracker, which no registry here serves. It sends nothing
 * anywhere: it keeps every hit it is given, in order, so a run or a test can see them.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker {
	private static EasyTracker instance = null;

	/** Every hit received, oldest first. */
	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	/**
	 * The context is ignored here; the library's EasyTracker reads its settings through it.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public synchronized void activityStart(Activity activity) {
		hits.add(screenHit("start", activity));
	}

	public synchronized void activityStop(Activity activity) {
		hits.add(screenHit("stop", activity));
	}

	public synchronized void send(Map<String, String> hit) {
		hits.add(new HashMap<String, String>(hit));
	}

	private static Map<String, String> screenHit(String what, Activity activity) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put(MapBuilder.HIT_TYPE, "screen " + what);
		hit.put(MapBuilder.SCREEN, activity.getClass().getName());
		return hit;
	}
}
