/*
 * Reads a book or library description as XML from the cache, turns each a element into a Page, and
 * queues each page's image, audio, lyrics and karaoke URLs for the inherited download. Parsing
 * runs in the constructor, so pages and URLs are in place before startDownload is called. getView
 * then builds either a portrait pane with image and text, or a plain image view, from files in the
 * cache.
 */
package com.caldavel.istorybooks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BookAdapter extends BaseWorkerAdapter {

	private static final String TAG = "LibraryAdapter";
	/**
	 * Passed with the content fetch in init(); it is public and not final, so changing it affects
	 * adapters created later.
	 */
	public static long REFRESH_MILLIS = 604800000; // 7 * 24 * 60 * 60 * 1000

	private String contentUrl;
	private boolean library = false;
	private boolean portrait = false;
	private List<Page> pages = new ArrayList<Page>();

	public BookAdapter(Context context, String contentUrl, boolean library, boolean portrait) {
		super(context, context.getString(R.string.bookLoadingMessage));
		this.contentUrl = contentUrl;
		this.library = library;
		this.portrait = portrait;
		init();
	}

	private void init() {
		try {
			// The second argument is library or catalog depending on the flag.
			InputStream content = getCache().get(contentUrl, library ? "library" : "catalog", REFRESH_MILLIS);
			try {
				Xml.parse(content, Xml.Encoding.UTF_8, new XMLHandler());
			} finally {
				content.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "FAILED TO INIT", e);
		}
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object getItem(int position) {
		return pages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Equal image URLs give equal ids.
		return pages.get(position).getImageUrl().hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Page page = pages.get(position);
		boolean isTwoPane = getContext().getResources().getBoolean(R.bool.dualScreen);

		// Portrait panes are used for every page but the first, or for all pages on a dual-screen
		// device; on a single screen the first page falls through to the plain image view.
		if (portrait && (position != 0 || isTwoPane)) {
			try {
				ViewGroup pane = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.book_portrait_item, parent, false);

				for (int childIndex = 0; childIndex < pane.getChildCount(); childIndex++) {
					if (pane.getChildAt(childIndex) instanceof ImageView) {
						ImageView view = (ImageView) pane.getChildAt(childIndex);
						Bitmap bm = BitmapFactory.decodeFile(getCache().getFile(page.getImageUrl()).getAbsolutePath());
						if (isTwoPane) {
							view.setScaleType(ImageView.ScaleType.FIT_CENTER);
						} else {
							Rect frame = new Rect();
							pane.getWindowVisibleDisplayFrame(frame);
							// Keeps the aspect ratio at full frame height: for example, a 600x800
							// bitmap in a frame 1200 high gets a width of 600 * 1200 / 800 = 900.
							view.setLayoutParams(new LinearLayout.LayoutParams(bm.getWidth() * frame.height() / bm.getHeight(), frame.height()));
						}
						view.setImageBitmap(bm);
					} else if (pane.getChildAt(childIndex) instanceof TextView) {
						TextView view = (TextView) pane.getChildAt(childIndex);
						view.setText(page.getText());
						view.setVisibility(View.VISIBLE);
					}
				}

				return pane;
			} catch (Exception e) {
				// After a failure the page is still shown, as the plain image view below.
				Log.e(TAG, "FAILED TO CREATE PAGE VIEW", e);
			}
		}

		ImageView view = new ImageView(getContext());

		view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
		if (getContext().getResources().getBoolean(R.bool.fillScreenOnLandscape)) {
			// The first page is fitted whole, and the other pages are cropped to fill the view.
			view.setScaleType(position == 0 ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
		} else {
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		view.setBackgroundResource(R.color.pageBorderColor);

		try {
			// If decoding fails, the view is returned with only its border background.
			Bitmap bm = BitmapFactory.decodeFile(getCache().getFile(page.getImageUrl()).getAbsolutePath());
			view.setImageBitmap(bm);
		} catch (Exception e) {
			Log.e(TAG, "Failed to create Bitmap.", e);
		}

		return view;
	}

	public class XMLHandler extends DefaultHandler {

		/**
		 * Counts pages from 1 in document order.
		 */
		private int number = 0;
		private Page page = null;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if ("a".equals(localName)) {
				page = new Page();
				page.setNumber(++number);
				page.setImageUrl(attributes.getValue("href"));
				page.setText(attributes.getValue("title"));

				// A failure here is logged, but the page is still added with its image and title.
				try {
					page.setLyricsUrl(attributes.getValue("lyrics-file"));
					page.setLyricsOffset(attributes.getValue("lyrics-offset"));
					page.setKaraokeUrl(attributes.getValue("karaoke-file"));
				} catch (Exception e) {
					Log.e(TAG, "Failed to set alt attributes", e);
				}
			}
			super.startElement(uri, localName, qName, attributes);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// The null check skips an end tag that has no page open.
			if ("a".equals(localName) && page != null) {

				Log.i(TAG, "adding to list: " + page);
				Log.i(TAG, page + " text: " + page.getText());
				Log.i(TAG, page + " audio: " + page.getAudioUrl());

				pages.add(page);
				// addUrl ignores null, so absent attributes add no URL.
				addUrl(page.getImageUrl());
				addUrl(page.getAudioUrl());
				addUrl(page.getLyricsUrl());
				addUrl(page.getKaraokeUrl());
				page = null;
			}
			super.endElement(uri, localName, qName);
		}

	}

}
