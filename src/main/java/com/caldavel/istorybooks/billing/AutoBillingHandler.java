/*
 * Billing handler whose subscription state comes from StoreBilling: start and resume overwrite
 * active with the store's answer, and open gates premium intents on it. create must come before
 * start, resume and open, and destroy after them, since those three read activity.
 */
package com.caldavel.istorybooks.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.caldavel.istorybooks.R;

import store.StoreBilling;

/**
 * Asks the store whether the subscription is active whenever the activity starts or resumes, and
 * offers a purchase when a premium book is opened without one.
 */
public class AutoBillingHandler implements BillingHandler {
	private static final String TAG = "AutoBillingHandler";

	private Activity activity;
	private boolean active = false;
	private boolean activated = false;

	public void create(Activity activity) {
		this.activity = activity;
	}

	public void start() {
		checkSubscription();
	}

	public void resume() {
		checkSubscription();
	}

	public void destroy() {
		activity = null;
	}

	public boolean isExpired() {
		return !active;
	}

	public boolean wasActivated() {
		return activated;
	}

	public void open(Intent intent, boolean premium) {
		// Non-premium intents always start; a premium one starts only after a successful purchase,
		// which also sets activated for good.
		if (premium && !active) {
			if (StoreBilling.purchase(activity.getPackageName())) {
				active = true;
				activated = true;
			} else {
				Toast.makeText(activity, R.string.subscrExpiredMessage, Toast.LENGTH_LONG).show();
				return;
			}
		}
		activity.startActivity(intent);
	}

	private void checkSubscription() {
		active = StoreBilling.isSubscribed(activity.getPackageName());
		Log.i(TAG, "subscription active: " + active);
	}
}
