package com.dornero.mkg;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the about text and the app's name image.
 */
public class GeoObdAbout extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.geo_obd_about);
	}
}
