/*
 * Stand-in for Google Analytics v3's MapBuilder: builds the field map of an event hit.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	public static final String HIT_TYPE = "&t";
	public static final String SCREEN = "&cd";
	public static final String CATEGORY = "&ec";
	public static final String ACTION = "&ea";
	public static final String LABEL = "&el";
	public static final String VALUE = "&ev";

	private final Map<String, String> fields = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		builder.fields.put(HIT_TYPE, "event");
		builder.fields.put(CATEGORY, category);
		builder.fields.put(ACTION, action);
		builder.fields.put(LABEL, label);
		builder.fields.put(VALUE, value == null ? null : value.toString());
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(fields);
	}
}
