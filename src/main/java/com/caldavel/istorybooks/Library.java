/*
 * Holds the process-wide book lists, rebuilt by load from the library XML that Cache fetches into
 * its "library" folder at most once per REFRESH_MILLIS. Each load parses into fresh lists and
 * swaps them in only after the whole parse succeeds, recording whether the owned books' content
 * URLs changed. getInstance with load true runs that load, including any network fetch, on the
 * calling thread.
 */
package com.caldavel.istorybooks;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The library content: books owned (library="true") and books to add (the catalog). One instance
 * per process.
 */
public class Library {
	private static final String TAG = "Library";
	public static long REFRESH_MILLIS = 86400000L; // 24 * 60 * 60 * 1000

	private static Library instance = null;

	private Context context;
	private Cache cache;
	private List<Book> library = new ArrayList<Book>();
	private List<Book> catalog = new ArrayList<Book>();
	private boolean loadComplete = false;
	private boolean libraryChanged = false;
	private boolean premiumBooksRemoved = false;

	private Library(Context context) {
		this.context = context;
		this.cache = new Cache(context);
	}

	public static Library getInstance(Context context) {
		return getInstance(context, true);
	}

	public static synchronized Library getInstance(Context context, boolean load) {
		if (instance == null) {
			// The application context is kept, so the shared instance holds no reference to the
			// activity that created it.
			instance = new Library(context.getApplicationContext());
		}
		if (load) {
			instance.load();
		}
		return instance;
	}

	/**
	 * A failure is logged and leaves the books of the last load.
	 */
	private void load() {
		// Cleared first, so a failed load reports false even after an earlier success.
		loadComplete = false;
		final List<Book> newLibrary = new ArrayList<Book>();
		final List<Book> newCatalog = new ArrayList<Book>();
		try {
			InputStream content = cache.get(context.getString(R.string.libraryUrl), "library", REFRESH_MILLIS);
			try {
				Xml.parse(content, Xml.Encoding.UTF_8, new DefaultHandler() {
					@Override
					public void startElement(String uri, String localName, String qName, Attributes attributes) {
						if ("book".equals(localName)) {
							Book book = new Book(attributes);
							// Catalog books keep their premium flag; only owned premium books are
							// dropped, and only after removePremiumBooksFromLibrary.
							if (!book.isLibrary()) {
								newCatalog.add(book);
							} else if (!(premiumBooksRemoved && book.isPremium())) {
								newLibrary.add(book);
							}
						}
					}
				});
			} finally {
				content.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "FAILED TO LOAD LIBRARY", e);
			return;
		}
		// Compares URL lists in order: [book1, book2, book4, book5] against [book1, book2, book5]
		// is a change. The first load, compared with the empty start list, is a change whenever
		// any book is owned.
		libraryChanged = !getContentUrls(newLibrary).equals(getContentUrls(library));
		library = newLibrary;
		catalog = newCatalog;
		loadComplete = true;
	}

	private static List<String> getContentUrls(List<Book> books) {
		List<String> urls = new ArrayList<String>();
		for (Book book : books) {
			urls.add(book.getContentUrl());
		}
		return urls;
	}

	public boolean isLoadComplete() {
		return loadComplete;
	}

	public boolean isLibraryChanged() {
		return libraryChanged;
	}

	public Cache getCache() {
		return cache;
	}

	public List<Book> getLibrary() {
		return library;
	}

	public List<Book> getCatalog() {
		return catalog;
	}

	public boolean hasNewBooks() {
		for (Book book : catalog) {
			if (book.isNew()) {
				return true;
			}
		}
		return false;
	}

	public int getPremiumBooksInLibraryCount() {
		int count = 0;
		for (Book book : library) {
			if (book.isPremium()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Also keeps the premium books out of the later loads of this process.
	 */
	public void removePremiumBooksFromLibrary() {
		premiumBooksRemoved = true;
		List<Book> books = new ArrayList<Book>();
		for (Book book : library) {
			if (!book.isPremium()) {
				books.add(book);
			}
		}
		// A new list replaces the old one, so a list obtained earlier from getLibrary still holds
		// the premium books.
		library = books;
	}
}
