/*
 * Mutable holder for one page's values, filled through its setters and read back through its
 * getters. It does no parsing or checking, so any field never set stays null or 0.
 */
package com.caldavel.istorybooks;

/**
 * One page of a book: its picture, its text and the optional lyrics and karaoke files.
 */
public class Page {
	private int number;
	private String imageUrl;
	private String text;
	private String audioUrl;
	private String lyricsUrl;
	private String lyricsOffset;
	private String karaokeUrl;

	public void setNumber(int number) {
		this.number = number;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public String getLyricsUrl() {
		return lyricsUrl;
	}

	public void setLyricsUrl(String lyricsUrl) {
		this.lyricsUrl = lyricsUrl;
	}

	public void setLyricsOffset(String lyricsOffset) {
		this.lyricsOffset = lyricsOffset;
	}

	public String getKaraokeUrl() {
		return karaokeUrl;
	}

	public void setKaraokeUrl(String karaokeUrl) {
		this.karaokeUrl = karaokeUrl;
	}

	@Override
	public String toString() {
		// number appears only here, e.g. a page set to 2 prints Page[2].
		return "Page[" + number + "]";
	}
}
