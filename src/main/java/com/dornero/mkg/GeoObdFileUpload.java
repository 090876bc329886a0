package com.dornero.mkg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Sends each exported NORMAL trip file (Downloads/mkg-….kml, never privatemkg-…) once to the
 * address set under upload_url, unless privacy_upload is on. Each upload runs as an AsyncTask on
 * the default serial executor, so it follows an ExportKml started before it.
 */
class GeoObdFileUpload {
	private final String TAG = this.getClass().getName();
	static final String UPLOADED_FILES = "uploaded_files";
	private static final String EXPORT_PREFIX = "mkg-";

	private final SharedPreferences prefs;
	private final String caller;

	GeoObdFileUpload(Context context, SharedPreferences prefs, String caller) {
		this.prefs = prefs;
		this.caller = caller;
	}

	void startFileUpload() {
		new UploadTask().execute();
	}

	private class UploadTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			String address = prefs.getString("upload_url", "");
			if (prefs.getBoolean("privacy_upload", false) || address == null || address.length() == 0) {
				return 0;
			}
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			File[] files = dir.listFiles(new FilenameFilter() {
				public boolean accept(File d, String name) {
					return name.startsWith(EXPORT_PREFIX) && name.endsWith(".kml");
				}
			});
			if (files == null) {
				return 0;
			}
			int sent = 0;
			for (File file : files) {
				Set<String> uploaded = new HashSet<String>(prefs.getStringSet(UPLOADED_FILES, new HashSet<String>()));
				if (uploaded.contains(file.getName())) {
					continue;
				}
				try {
					send(address, file);
					uploaded.add(file.getName());
					prefs.edit().putStringSet(UPLOADED_FILES, uploaded).commit();
					sent++;
				} catch (IOException e) {
					Log.e(TAG, caller + ": upload of " + file + " failed", e);
				}
			}
			Log.i(TAG, caller + ": uploaded " + sent + " files");
			return sent;
		}
	}

	private void send(String address, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(file.length());
			connection.setRequestProperty("Content-Type", "application/vnd.google-earth.kml+xml");
			connection.setRequestProperty("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
			OutputStream os = connection.getOutputStream();
			InputStream is = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = is.read(buffer)) > 0) {
					os.write(buffer, 0, n);
				}
			} finally {
				is.close();
				os.close();
			}
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("upload answered " + code);
			}
		} finally {
			connection.disconnect();
		}
	}
}
