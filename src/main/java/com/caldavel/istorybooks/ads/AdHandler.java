/*
 * Fetches the ad picture through Cache on its own thread, then hands the decoded bitmap to the UI
 * thread, where ad, active and the button are used. show runs on each arrival and on each
 * setActive call but acts only when all three hold, so the button keeps its state until then.
 */
package com.caldavel.istorybooks.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.caldavel.istorybooks.Cache;
import com.caldavel.istorybooks.R;

/**
 * House ad: the picture at adUrl on the ad button, which opens adLinkUrl. A picture that arrives
 * while the screen is paused is shown once it is active again.
 */
public class AdHandler implements Runnable {
	private static final String TAG = "AdHandler";

	private Activity activity;
	private Cache cache;
	private ImageButton button;
	private Bitmap ad = null;
	private boolean active = true;

	public AdHandler(Activity activity, Cache cache, ImageButton button) {
		this.activity = activity;
		this.cache = cache;
		this.button = button;
	}

	public void load() {
		new Thread(this).start();
	}

	@Override
	public void run() {
		try {
			// The blocking download and decode stay off the UI thread; a file the decoder cannot
			// read yields a null bitmap, which show ignores.
			final Bitmap bm = BitmapFactory.decodeFile(cache.getFile(activity.getString(R.string.adUrl)).getAbsolutePath());
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ad = bm;
					show();
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "FAILED TO LOAD AD", e);
		}
	}

	public void setActive(boolean active) {
		this.active = active;
		show();
	}

	private void show() {
		if (active && ad != null && button != null) {
			button.setImageBitmap(ad);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.adLinkUrl))));
				}
			});
		}
	}
}
