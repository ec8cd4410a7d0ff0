/*
 * Static helpers: a device code read from Build.MODEL and a request for this app's store page.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class Util {

	/**
	 * 1 on an Alcatel One Touch, else 0.
	 */
	public static int getDeviceCode() {
		// The match ignores case, so model "One Touch 990" gives 1; a null model gives 0.
		return Build.MODEL != null && Build.MODEL.toLowerCase().contains("one touch") ? 1 : 0;
	}

	/**
	 * Opens this app's page in the store.
	 */
	public static void showMarket(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())), requestCode);
	}
}
