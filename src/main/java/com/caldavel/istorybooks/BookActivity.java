/*
 * Starts a BookAdapter download of the book named by the intent's contentUrl extra and waits for
 * the result on the main thread through messageHandler. That handler either attaches the adapter
 * to the page gallery or closes the screen.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Gallery;
import android.widget.Toast;

/**
 * Shows the pages of the book at the "contentUrl" extra once they are downloaded.
 */
public class BookActivity extends Activity {
	private static final int SHOW_BOOK = 1;
	private static final int DOWNLOAD_CANCEL = 2;
	private static final int DOWNLOAD_FAILED = 3;

	private BookAdapter adapter;

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_BOOK:
				((Gallery) findViewById(R.id.book)).setAdapter(adapter);
				break;
			case DOWNLOAD_FAILED:
				Toast.makeText(BookActivity.this, R.string.bookFailMessage, Toast.LENGTH_LONG).show();
				finish();
				break;
			case DOWNLOAD_CANCEL:
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.book);
		// The last argument is true only for an action ending in BOOK_PORTRAIT, e.g.
		// com.caldavel.istorybooks.BOOK_PORTRAIT, and plain BOOK gives false; getAction() must not
		// be null here.
		adapter = new BookAdapter(this, getIntent().getStringExtra("contentUrl"), true, getIntent().getAction().endsWith("BOOK_PORTRAIT"));
		adapter.startDownload(messageHandler, SHOW_BOOK, DOWNLOAD_CANCEL, DOWNLOAD_FAILED);
	}
}
