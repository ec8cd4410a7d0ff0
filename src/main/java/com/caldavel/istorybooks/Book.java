/*
 * Turns one SAX "book" element into a fixed record that Library sorts into owned books and
 * catalog, and that tests read through getContentUrl. Every value is read once in the constructor,
 * and the getters only return it.
 */
package com.caldavel.istorybooks;

import org.xml.sax.Attributes;

/**
 * One book of the library content, read from the attributes of its "book" element.
 */
public class Book {
	private String contentUrl;
	private String coverImageUrl;
	private int coverImageWidth;
	private int coverImageHeight;
	private boolean library;
	private boolean portrait;
	private boolean premium;
	private boolean newBook;

	/**
	 * Absent attributes come back null from SAX. A missing or non-numeric width or height makes
	 * parseInt throw NumberFormatException. A missing or unrecognized flag parses as false, e.g.
	 * library="yes" gives false.
	 */
	public Book(Attributes attributes) {
		contentUrl = attributes.getValue("content");
		coverImageUrl = attributes.getValue("cover");
		coverImageWidth = Integer.parseInt(attributes.getValue("width"));
		coverImageHeight = Integer.parseInt(attributes.getValue("height"));
		library = Boolean.parseBoolean(attributes.getValue("library"));
		portrait = Boolean.parseBoolean(attributes.getValue("portrait"));
		premium = Boolean.parseBoolean(attributes.getValue("premium"));
		newBook = Boolean.parseBoolean(attributes.getValue("new"));
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public String getCoverImageUrl() {
		return coverImageUrl;
	}

	public int getCoverImageWidth() {
		return coverImageWidth;
	}

	public int getCoverImageHeight() {
		return coverImageHeight;
	}

	public boolean isLibrary() {
		return library;
	}

	public boolean isPortrait() {
		return portrait;
	}

	public boolean isPremium() {
		return premium;
	}

	public boolean isNew() {
		return newBook;
	}

	@Override
	public String toString() {
		return "Book[" + contentUrl + "]";
	}
}
