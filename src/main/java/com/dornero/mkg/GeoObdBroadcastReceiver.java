/*
 * Turns system broadcasts into start requests for GeoObdService. Boot completion starts it with
 * action BOOT_COMPLETED, but only when the start_on_boot preference is set. A connectivity change
 * with a connected network starts it with CONNECTIVITY_CHANGE and a "start upload" extra. When the
 * analytics preference is on, every received broadcast is then reported as an event whose label
 * says what happened.
 */
package com.dornero.mkg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class GeoObdBroadcastReceiver extends BroadcastReceiver {
	private final String TAG = this.getClass().getName();

	/**
	 * Actions set on the service intents so the service can tell which broadcast started it.
	 */
	static final String BOOT_COMPLETED = "com.dornero.mkg.boot_completed";
	static final String CONNECTIVITY_CHANGE = "com.dornero.mkg.connectivity_change";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean start_on_boot = prefs.getBoolean("start_on_boot", false);
        //adding to match Google Analytics example
        String sEventLabel = "blank";
		Log.i(TAG,"received broadcast " + intent.toString());
        // The two action checks are independent ifs, and at most one can match a given intent.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
        	if (start_on_boot == true) {
        		sEventLabel = "start_on_boot";
        		// stop/start service here instead of directly from UI
        		context.startService((new Intent(context, GeoObdService.class)).setAction(BOOT_COMPLETED));
        	}
        }
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

        	// Disconnections still reach the label below, but only a connected network starts the
        	// service.
        	NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        	if (netInfo.isConnected()) {
        		Log.d(TAG, "Network is connected: " + netInfo.getTypeName());
				Intent startIntent = new Intent(context, GeoObdService.class);
				startIntent.putExtra("start upload",true).setAction(CONNECTIVITY_CHANGE);
				context.startService(startIntent);
        	}
        	// Label such as "WIFI connected: false", built from the network type name and its
        	// state.
        	sEventLabel = netInfo.getTypeName() + " connected: " + netInfo.isConnected();
        }
        
        // Sent explicitly because, as the GA 3.0 note below says, events from receivers are
        // otherwise ignored; the label is "blank" if neither branch above set it.
        if (prefs != null && prefs.getBoolean("google_analytics_key", false) == true) {
        	//from Google Analytics docs re: GA 3.0
    		//receivers are attributed as activities, and all events from these
    		//receivers are ignored unless sent separately.
    		EasyTracker.getInstance(context).send(MapBuilder 
    				.createEvent(this.getClass().getName(), // Event category (required)
    						intent.getAction(),             // Event action (required)
    						sEventLabel,                    // Event label
    						1L)                             // Event value
    						.build());
        }
    }
}
