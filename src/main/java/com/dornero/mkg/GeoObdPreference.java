package com.dornero.mkg;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The settings screen. The Bluetooth list offers the placeholder first, then the paired devices by
 * name, storing the address; the solar elevation summary adds the sun's current elevation when
 * the main screen passed it as "elevation_actual".
 */
public class GeoObdPreference extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.geoobd_preferences);

		List<CharSequence> names = new ArrayList<CharSequence>();
		List<CharSequence> addresses = new ArrayList<CharSequence>();
		names.add(getText(R.string.null_bluetooth));
		addresses.add(getText(R.string.null_bluetooth_mac_address));
		BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if (adapter != null && adapter.getBondedDevices() != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				names.add(device.getName() != null ? device.getName() : device.getAddress());
				addresses.add(device.getAddress());
			}
		}
		ListPreference devices = (ListPreference) findPreference("bluetooth_device");
		devices.setEntries(names.toArray(new CharSequence[names.size()]));
		devices.setEntryValues(addresses.toArray(new CharSequence[addresses.size()]));

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("elevation_actual")) {
			Preference elevation = findPreference("solar_elevation");
			elevation.setSummary(getText(R.string.solar_elevation_summary) + " ("
					+ getText(R.string.solar_elevation_addendum)
					+ String.format(Locale.US, " %3.1f\u00b0)", extras.getDouble("elevation_actual")));
		}
	}
}
