package com.dornero.mkg;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.dornero.mkgintervallibrary.ObdResultPids;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Lets the user pick which screens to show; the list of choices is saved to preferences in
 * onDestroy.
 */
public class GeoObdDisplay extends Activity {
	private final String TAG = this.getClass().getName();

	DisplayAdapter dataAdapter = null;
	List<DisplayList> userDisplayList = new ArrayList<DisplayList>();

	ArrayList<DisplayChoice> displayItemList = new ArrayList<DisplayChoice>();

	public static final String DISPLAY_ITEMS = "display_items";
	static final String DL_SEPARATOR = ":";
	static final int NUM_SCREENS = 4;
	
	SharedPreferences prefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.geoobddisplay);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		boolean uploadDisabled = prefs.getBoolean("privacy_upload", false); //should we disable items that need upload feature?
		// Saved as keys joined with ":", for example "a:b"; by default only the first DisplayList
		// is shown.
		String [] dispListArray = prefs.getString(DISPLAY_ITEMS, DisplayList.values()[0].getKey()).split(DL_SEPARATOR);

		for (String dl : dispListArray) {
			// An unknown stored key is skipped, as the service does.
			DisplayList known = DisplayList.keyDisplayListMap.get(dl);
			if (known != null) {
				userDisplayList.add(known);
			}
		}

		// Fuel intake uses MAF when that PID is supported; otherwise it uses displacement, so the
		// required PIDs differ.
		Map<DisplayList, List<ObdResultPids>> currentMap = DisplayList.displacementDisplayMap; //fuel intake depends on MAF or displacement w/map
		if (ObdUpdate.getPidSupported(ObdResultPids.PID_MAF.getPidIndex())) {
			currentMap = DisplayList.mafDisplayMap;
		} 
		for(DisplayList dispL : DisplayList.values()) {
			boolean dispListEnable = true;
			if (currentMap.containsKey(dispL) == true) {
				for (ObdResultPids or : currentMap.get(dispL)) { //if any of the list of PIDs don't work, don't show it
					Log.i(TAG, or + "tf: " + ObdUpdate.getPidSupported(or.getPidIndex()));
					if (ObdUpdate.getPidSupported(or.getPidIndex()) == false) {
						dispListEnable = false;
						break; //if any PID isn't supported, don't show it
					}
				}
			} else {
				// Items that need no PIDs are disabled only when upload is off and the feature
				// depends on upload.
				dispListEnable = true;
				if (uploadDisabled == true && DisplayList.featureOffWhenNoUpload(dispL) == true) {
					dispListEnable = false; //gray out list
				}
			}
			Log.i(TAG, "DisplayList: " + dispL + " all PIDs supported: " + dispListEnable);
			displayItemList.add(new DisplayChoice(dispL,
					(userDisplayList.contains(dispL)),
					(userDisplayList.size() > 1), //cannot disable if list size is 1
					dispListEnable)); //cannot enable if a PID in list isn't supported
		}
		dataAdapter = new DisplayAdapter(this, R.layout.display_item, displayItemList,userDisplayList);
		ListView listView = (ListView) findViewById(R.id.listviewDisplay);
		listView.setAdapter(dataAdapter);
	}

	@Override
	protected void onStart() { //necessary for Google Analytics beacon to fire for GA 3.0
		super.onStart();
		if (prefs != null && prefs.getBoolean("google_analytics_key", false) == true) {
			EasyTracker.getInstance(this).activityStart(this);
		}
	}

	@Override
	protected void onStop() { //necessary for Google Analytics beacon to fire for GA 3.0
		super.onStop();
		if (prefs != null && prefs.getBoolean("google_analytics_key", false) == true) {
			EasyTracker.getInstance(this).activityStop(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// userDisplayList is assumed to be changed by the adapter, and it is written back here as
		// a ":"-joined string.
		String [] dispListNames = new String[userDisplayList.size()];
		for (int i = 0; i < userDisplayList.size(); i++) {
			dispListNames[i] = userDisplayList.get(i).getKey();
		}
		String denormalizedDispList = StringUtils.join(dispListNames, DL_SEPARATOR);
		if (prefs != null) {
			SharedPreferences.Editor prefedit = prefs.edit();
			prefedit.putString(DISPLAY_ITEMS, denormalizedDispList);
			prefedit.commit();
		}
	}
}
