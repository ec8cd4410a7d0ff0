/*
 * Reads every file of the cached "library" folder to its end on a background thread, discarding
 * the bytes, and steps the splash bar once per file. When done it posts message to handler on the
 * main thread. The constructor lists the files and calls execute itself, so it must be built on
 * the main thread, and callers check hasContent to learn whether a message will ever come.
 */
package com.caldavel.istorybooks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the library content cached by an earlier start, stepping the splash progress bar per
 * file, then sends the given message to the handler. Runs only when there is such content.
 */
public class InitialContentTask extends AsyncTask<Void, Integer, Void> {
	private static final String TAG = "InitialContentTask";

	private ProgressBar progressBar;
	private Handler handler;
	private int message;
	/**
	 * Stays empty when getDir fails and becomes null when listFiles fails; both make hasContent
	 * false.
	 */
	private File[] files = new File[0];

	public InitialContentTask(Context context, ProgressBar progressBar, Cache cache, Handler handler, int message) {
		this.progressBar = progressBar;
		this.handler = handler;
		this.message = message;
		try {
			files = cache.getDir("library").listFiles();
		} catch (IOException e) {
			Log.e(TAG, "FAILED TO READ CONTENT", e);
		}
		if (hasContent()) {
			execute();
		}
	}

	public boolean hasContent() {
		return files != null && files.length > 0;
	}

	@Override
	protected Void doInBackground(Void... params) {
		byte[] buffer = new byte[8192];
		for (int i = 0; i < files.length && !isCancelled(); i++) {
			try {
				InputStream in = new FileInputStream(files[i]);
				try {
					while (in.read(buffer) > 0);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "FAILED TO READ " + files[i], e);
			}
			// Progress is published even after a read error, so the bar ends at files.length
			// unless the task is cancelled, e.g. 3 files give progress 1, 2, 3 of max 3.
			publishProgress(i + 1);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		progressBar.setMax(files.length);
		progressBar.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Void result) {
		handler.sendEmptyMessage(message);
	}
}
