package com.dornero.mkg;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Connects, off the main thread, an RFCOMM serial port socket to the device stored under
 * bluetooth_device, and tells the handler BT_CONNECT, BT_NO_DEVICE or BT_FAILRESTART.
 */
class BluetoothServices {
	private final String TAG = getClass().getName();
	static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final SharedPreferences prefs;
	private final GeoObdService.GeoObdServiceHandler mHandler;
	private final Context context;
	private volatile BluetoothSocket mSocket = null;
	private volatile boolean mCancelled = false;

	BluetoothServices(SharedPreferences prefs, GeoObdService.GeoObdServiceHandler handler, Context context) {
		this.prefs = prefs;
		this.mHandler = handler;
		this.context = context;
	}

	void start() {
		new Thread(new Runnable() {
			public void run() {
				connect();
			}
		}, "BluetoothConnect").start();
	}

	private void connect() {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = (manager == null) ? null : manager.getAdapter();
		String address = prefs.getString("bluetooth_device", null);
		if (adapter == null || !adapter.isEnabled() || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			tell(GeoObdServiceMsgs.BT_NO_DEVICE);
			return;
		}
		try {
			BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
			socket.connect();
			mSocket = socket;
			if (mCancelled) {
				cancel();
				return;
			}
			tell(GeoObdServiceMsgs.BT_CONNECT);
		} catch (IOException e) {
			Log.i(TAG, "connect to " + address + " failed: " + e);
			if (!mCancelled) {
				tell(GeoObdServiceMsgs.BT_FAILRESTART);
			}
		}
	}

	private void tell(GeoObdServiceMsgs what) {
		mHandler.obtainMessage(what.ordinal()).sendToTarget();
	}

	BluetoothSocket getBtSocket() {
		return mSocket;
	}

	void cancel() {
		mCancelled = true;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.i(TAG, "close failed: " + e);
			}
		}
	}
}
