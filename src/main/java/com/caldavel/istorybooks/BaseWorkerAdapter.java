/*
 * Downloads a list of URLs into a Cache on a background thread while a horizontal progress dialog
 * counts the files, and serves as the base for list adapters that need those files. startDownload
 * resets the state flags, stores the handler and its three message codes, builds the dialog and
 * starts a thread that executes run(). The worker fetches each URL in turn and stops at the first
 * missing file or after a cancel. The dialog's cancel listener and dismissProgressDialog both lock
 * this adapter and check the dismissed flag, so only one message reaches the handler per download.
 */
package com.caldavel.istorybooks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseWorkerAdapter extends BaseAdapter implements Runnable {

	private static final String TAG = "BaseWorkerAdapter";

	private Context context;
	private Cache cache;
	/**
	 * Kept in the order added; run() fetches them in this order, and their count becomes the
	 * dialog's maximum.
	 */
	private List<String> urls = new ArrayList<String>();

	private Handler handler;
	private int signal;
	private int cancelSignal;
	private int failSignal;
	private ProgressDialog progressDialog;
	private String message;
	/**
	 * With 0 the dialog is always shown. For example, with 3 it is shown only when more than 3
	 * files need fetching, and the success message goes out after the fourth file while the rest
	 * keep downloading.
	 */
	private int dismissAfter = 0;
	private boolean downloading = false;
	private boolean dismissed = false;
	private boolean cancelled = false;
	private boolean failed = false;

	public BaseWorkerAdapter(Context context, String message) {
		this.context = context;
		this.cache = new Cache(context);
		this.message = message;
	}

	public Context getContext() {
		return context;
	}

	public Cache getCache() {
		return cache;
	}

	public void addUrl(String url) {
		if (url != null) {
			this.urls.add(url);
		}
	}

	/**
	 * Counts only URLs that the cache reports as needing a download, so files already cached are
	 * left out.
	 */
	public int getDownloadCount() {
		int count = 0;
		for (String url : urls) {
			if (cache.needDownload(url)) {
				count++;
			}
		}
		Log.i(TAG, "download count: " + count);
		return count;
	}

	public boolean isDownloading() {
		return downloading;
	}

	public synchronized void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	public boolean isDismissed() {
		return dismissed;
	}

	public synchronized void setDismissed(boolean dismissed) {
		this.dismissed = dismissed;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public synchronized void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public synchronized void startDownload(Handler handler, int signal, int cancelSignal, int failSignal) {
		startDownload(handler, signal, cancelSignal, failSignal, 0);
	}

	public synchronized void startDownload(Handler handler, int signal, int cancelSignal, int failSignal, int dismissAfter) {
		Log.i(TAG, "starting to download. dismissAfter: " + dismissAfter);
		// All four flags are reset so that a previous run's cancel or failure does not carry into
		// this one.
		setDownloading(true);
		setCancelled(false);
		setDismissed(false);
		setFailed(false);
		this.handler = handler;
		this.signal = signal;
		this.cancelSignal = cancelSignal;
		this.failSignal = failSignal;
		this.dismissAfter = dismissAfter;

		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(context.getString(R.string.app_name));
		progressDialog.setMessage(message);
		progressDialog.setMax(urls.size());
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				synchronized (BaseWorkerAdapter.this) {
					setDownloading(false);
					setCancelled(true);
					// A worker that has already sent its message is left alone; otherwise marking
					// the dialog dismissed stops the worker's final dismiss from sending a second one.
					if (isDismissed()) {
						return;
					}
					setDismissed(true);
					Message msg = new Message();
					msg.what = BaseWorkerAdapter.this.cancelSignal;
					BaseWorkerAdapter.this.handler.sendMessage(msg);
				}
			}
		});

		// Uses the cache's download count, while the dialog's maximum counts every URL.
		if (dismissAfter == 0 || getDownloadCount() > dismissAfter) {
			progressDialog.show();
		}

		new Thread(this).start();
	}

	/**
	 * Only raises the flag; the worker checks it after finishing its current file.
	 */
	public synchronized void stopDownload() {
		setCancelled(true);
	}

	@Override
	public void run() {
		int progress = 0;

		// Called once before the loop.
		cache.makeRoom();

		for (String url : urls) {
			File file = null;
			// An exception from the cache is logged and then handled the same way as a missing
			// file.
			try {
				file = cache.getFile(url);
			} catch (Exception e) {
				Log.e(TAG, "FAILED TO DOWNLOAD " + url, e);
			}
			// The first missing file marks the run failed and ends the loop, so the final report
			// sends failSignal.
			if (file == null || !file.exists()) {
				setFailed(true);
				break;
			}
			progressDialog.setProgress(++progress);

			if (dismissAfter > 0 && progress > dismissAfter) {
				dismissProgressDialog();
			}

			// Checked after each fetch, so the file in progress always completes before the worker
			// stops.
			if (isCancelled()) {
				break;
			}
		}

		// Reached on success, failure and cancel; if an earlier dismiss or the cancel listener
		// already reported, nothing more is sent.
		dismissProgressDialog();
	}

	/**
	 * Synchronized with the cancel listener, and it sets dismissed after sending, so a second call
	 * sends nothing.
	 */
	private synchronized void dismissProgressDialog() {
		setDownloading(false);
		if (!isDismissed()) {
			progressDialog.dismiss();
			Message msg = new Message();
			msg.what = isFailed() ? failSignal : signal;
			handler.sendMessage(msg);
			setDismissed(true);
		}
	}

}
