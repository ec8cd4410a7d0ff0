/*
 * Runs the app once from end to end: it serves stubs/content and starts LibraryActivity with a
 * launcher intent. It then waits for the library gallery to get an adapter or the activity to
 * close, and then for the ad button. A closed screen prints the latest toast; otherwise each
 * book's content URL is printed and the decor view is drawn into target/screenshot.png. The fixed
 * 800x480 dp screen and native graphics mode give real pixels at a repeatable size.
 */
package com.caldavel.istorybooks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Adapter;
import android.widget.Gallery;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.ContentServer;

/**
 * The start (see README): the content server stand-in, then LibraryActivity as the launcher
 * starts it; prints the books shown and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp")
public class Launcher {
	@Test
	public void start() throws Exception {
		HttpServer server = ContentServer.start(new File("stubs/content"));
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			final LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();
			Host.runUntil(() -> activity.isFinishing() || gallery(activity) != null && gallery(activity).getAdapter() != null);
			// This wait returns after its time limit even when the ad never appears, so the
			// screenshot may lack it.
			Host.runUntil(() -> activity.findViewById(R.id.ad).getVisibility() == View.VISIBLE);
			if (activity.isFinishing() || gallery(activity) == null) {
				System.out.println("closed: " + ShadowToast.getTextOfLatestToast());
				return;
			}
			Adapter adapter = gallery(activity).getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				System.out.println("book " + i + ": " + ((Book) adapter.getItem(i)).getContentUrl());
			}
			View root = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size, and the target folder must already
			// exist for the PNG write.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} finally {
			server.stop(0);
		}
	}

	private static Gallery gallery(LibraryActivity activity) {
		return (Gallery) activity.findViewById(R.id.library);
	}
}
