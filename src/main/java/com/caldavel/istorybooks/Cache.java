/*
 * Maps each URL to a file named by its URL-encoded form under the app's internal or external files
 * folder. The file is downloaded only when absent (getFile) or when older than a refresh age
 * (get). Keyed content lives in subfolders from getDir(key), while makeRoom trims only the files
 * lying directly in the root folder. Every path goes through the private getDir(), so the storage
 * flag in force at call time decides where files are looked up and written; changing the flag does
 * not move existing files.
 */
package com.caldavel.istorybooks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Files downloaded from the content server, kept in internal or external storage. The storage
 * choice is stored in the app's preferences and read back by every new Cache.
 */
public class Cache {
	private static final String TAG = "Cache";
	private static final String PREFERENCES = "cache";
	private static final String EXTERNAL_STORAGE = "externalStorage";
	/**
	 * Size limit for makeRoom; tests lower it and then restore it, because every Cache shares it.
	 */
	public static long MAX_BYTES = 100L * 1024 * 1024;

	private Context context;
	private SharedPreferences preferences;
	/**
	 * Starts from the saved preference, and checkStorage may lower it to false without touching
	 * that preference. Each Cache reads the preference on its own, so one instance's change
	 * reaches others only when saved, and only in instances made later.
	 */
	private boolean externalStorage = false;

	public Cache(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		this.externalStorage = preferences.getBoolean(EXTERNAL_STORAGE, false);
		checkStorage();
	}

	/**
	 * The URL's file in the chosen storage, downloaded first when it is not there.
	 */
	public File getFile(String url) throws IOException {
		File file = new File(getDir(), getName(url));
		if (!file.exists()) {
			download(url, file);
		}
		return file;
	}

	public boolean needDownload(String url) {
		try {
			// An IOException here comes from getDir when the storage is unavailable, or from
			// encoding, and counts as needing a download.
			return !new File(getDir(), getName(url)).exists();
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Content kept in the folder key, downloaded again once older than refreshMillis. When that
	 * download fails the older copy is read.
	 */
	public InputStream get(String url, String key, long refreshMillis) throws IOException {
		File file = new File(getDir(key), getName(url));
		// With refreshMillis 1000, a copy last modified at time 0 is stale, so it is fetched
		// again.
		if (!file.exists() || System.currentTimeMillis() - file.lastModified() > refreshMillis) {
			try {
				download(url, file);
			} catch (IOException e) {
				// The failed download wrote only the temp file, so the existing copy is still
				// whole and can be read.
				if (!file.exists()) {
					throw e;
				}
				Log.w(TAG, "using the older copy of " + url, e);
			}
		}
		return new FileInputStream(file);
	}

	/**
	 * The folder of the content kept under key.
	 */
	public File getDir(String key) throws IOException {
		File dir = new File(getDir(), key);
		dir.mkdirs();
		return dir;
	}

	/**
	 * Deletes the least recently modified files until the cached files take at most MAX_BYTES.
	 */
	public void makeRoom() {
		try {
			File[] files = getDir().listFiles();
			List<File> cached = new ArrayList<File>();
			long bytes = 0;
			for (File file : files) {
				// Subfolders, such as the one for key "library", are skipped, so keyed content is
				// never deleted here.
				if (file.isFile()) {
					cached.add(file);
					bytes += file.length();
				}
			}
			Collections.sort(cached, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return Long.compare(a.lastModified(), b.lastModified());
				}
			});
			// Example: limit 10 bytes and two 6-byte files totalling 12; deleting the older one
			// brings the total to 6 and ends the loop, so the newer one is kept.
			for (int i = 0; bytes > MAX_BYTES && i < cached.size(); i++) {
				bytes -= cached.get(i).length();
				cached.get(i).delete();
			}
		} catch (IOException e) {
			Log.e(TAG, "FAILED TO MAKE ROOM", e);
		}
	}

	/**
	 * An external choice that cannot be met falls back to internal storage.
	 */
	public void checkStorage() {
		if (externalStorage && !canStoreExternal()) {
			Log.i(TAG, "external storage is not available, using internal storage");
			externalStorage = false;
		}
	}

	public boolean canStoreExternal() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public boolean isExternalStorage() {
		return externalStorage;
	}

	public boolean isExternalStorageSet() {
		return preferences.contains(EXTERNAL_STORAGE);
	}

	public void setExternalStorage(boolean externalStorage) {
		setExternalStorage(externalStorage, true);
	}

	public void setExternalStorage(boolean externalStorage, boolean save) {
		this.externalStorage = externalStorage;
		if (save) {
			// commit writes synchronously, so a Cache built right after this sees the new value.
			preferences.edit().putBoolean(EXTERNAL_STORAGE, externalStorage).commit();
		}
	}

	private File getDir() throws IOException {
		File dir = externalStorage ? context.getExternalFilesDir(null) : context.getFilesDir();
		if (dir == null) {
			throw new FileNotFoundException("storage not available");
		}
		return dir;
	}

	private String getName(String url) throws UnsupportedEncodingException {
		return URLEncoder.encode(url, "UTF-8");
	}

	/**
	 * Writes to a temporary file renamed once whole, so a broken download leaves no file.
	 */
	private void download(String url, File file) throws IOException {
		Log.i(TAG, "downloading " + url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		File temp = new File(file.getPath() + ".tmp");
		try {
			// A non-200 answer fails before the temp file is opened, so nothing is written.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + ": " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			if (!temp.renameTo(file)) {
				throw new IOException("cannot write " + file);
			}
		} finally {
			// After a successful rename the temp path no longer exists and this delete does
			// nothing; after a failure it removes the partial file.
			temp.delete();
			connection.disconnect();
		}
	}
}
