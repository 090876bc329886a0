package com.dornero.mkg;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the adapter's replies up to its '>' prompt and hands each to the handler as BT_RESULT,
 * with the reply under "BT_Result" and its receive time in ms under "Time". A read or write
 * failure not caused by cancel() sends BT_FAILRESTART.
 */
class BluetoothIoThread extends Thread {
	private final String TAG = getClass().getName();

	private final BluetoothSocket mSocket;
	private final GeoObdService.GeoObdServiceHandler mHandler;
	private volatile boolean mCancelled = false;

	BluetoothIoThread(BluetoothSocket socket, GeoObdService.GeoObdServiceHandler handler) {
		super("BluetoothIo");
		mSocket = socket;
		mHandler = handler;
	}

	@Override
	public void run() {
		StringBuilder reply = new StringBuilder();
		try {
			InputStream in = mSocket.getInputStream();
			while (!mCancelled) {
				int c = in.read();
				if (c < 0) {
					throw new IOException("end of stream");
				}
				reply.append((char) c);
				if (c == '>') {
					Bundle b = new Bundle();
					b.putString("BT_Result", reply.toString());
					b.putLong("Time", System.currentTimeMillis());
					mHandler.obtainMessage(GeoObdServiceMsgs.BT_RESULT.ordinal(), b).sendToTarget();
					reply = new StringBuilder();
				}
			}
		} catch (IOException e) {
			failed(e);
		}
	}

	void writeToBluetooth(String command) {
		try {
			OutputStream out = mSocket.getOutputStream();
			out.write((command + "\r").getBytes());
			out.flush();
		} catch (IOException e) {
			failed(e);
		}
	}

	private void failed(IOException e) {
		if (!mCancelled) {
			Log.i(TAG, "bluetooth failed: " + e);
			mHandler.obtainMessage(GeoObdServiceMsgs.BT_FAILRESTART.ordinal()).sendToTarget();
		}
	}

	void cancel() {
		mCancelled = true;
		interrupt();
		try {
			mSocket.close();
		} catch (IOException e) {
			Log.i(TAG, "close failed: " + e);
		}
	}
}
