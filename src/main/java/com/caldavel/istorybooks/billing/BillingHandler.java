/*
 * Lifecycle hooks named after the activity callbacks, plus subscription queries and open, which
 * decides whether an intent is started.
 */
package com.caldavel.istorybooks.billing;

import android.app.Activity;
import android.content.Intent;

/**
 * Subscription to the premium books, followed over the activity's lifecycle.
 */
public interface BillingHandler {
	void create(Activity activity);

	void start();

	void resume();

	void destroy();

	boolean isExpired();

	boolean wasActivated();

	/**
	 * Starts the intent when the book may be opened.
	 */
	void open(Intent intent, boolean premium);
}
