/*
 * Supplies one ImageView per book cover to a Gallery, building on BaseWorkerAdapter. The
 * constructor queues each book's cover image URL with addUrl, and getView decodes the cover from
 * its cached file. Each view is sized to a share of the visible window height, with the width kept
 * to the cover's aspect ratio and a coloured border made from padding. Covers outside the trial
 * set are drawn in grayscale, using the same rule LibraryActivity applies before opening a book.
 */
package com.caldavel.istorybooks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class LibraryAdapter extends BaseWorkerAdapter {
	private static final String TAG = "LibraryAdapter";
	private static long REFRESH_MILLIS = 86400000L;

	private List<Book> books = new ArrayList<Book>();
	private boolean library = true;
	private boolean newBooks = false;
	/**
	 * Read from resources; 0 turns grayscale off entirely.
	 */
	private int trialBooks = 0;
	
	public LibraryAdapter(Context context, List<Book> books, boolean library, boolean newBooks) {
		super(context, context.getString(library?R.string.libraryLoadingMessage:R.string.catalogLoadingMessage));
		this.books = books;
		this.library = library;
		this.newBooks = newBooks;
		
		this.trialBooks = context.getResources().getInteger(R.integer.trialBooks);

		init();
	}

	private void init() {
		Log.i(TAG, "initializing " + (library?"Library":"Catalog") + " Adapter with " + books.size() + " books");
		// A failure partway leaves the URLs already added queued, and the user only sees a toast.
		try {
			for(Book book:books) {
				addUrl(book.getCoverImageUrl());
			}
		} catch (Exception e) {
			Log.e(TAG, "FAILED TO INIT", e);
			Toast.makeText(getContext(), "Failed to read catalog. Please try again later.", Toast.LENGTH_LONG).show();
		}
	}
	
	public boolean isLibrary() {
		return library;
	}
	
	public boolean isCatalog() {
		return !library;
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int location) {
		return books.get(location);
	}

	@Override
	public long getItemId(int location) {
		return books.get(location).hashCode();
	}

	@Override
	public View getView(int position, View unused, ViewGroup container) {
		Book book = books.get(position);
		// A new ImageView is built on every call; the recycled view argument is ignored.
		ImageView view = new ImageView(getContext());
		Rect rect = new Rect();
		 view.getWindowVisibleDisplayFrame(rect);
		 Log.i(TAG, "rect: "+rect.toString());
		 // Example: a visible frame 1000 px high gives height 800, or 400 on a dual screen; a
		 // 600x900 cover then gives width 600*800/900 = 533 and padding (int)(2000.0)/100 = 20, so
		 // the view is 573x840.
		 int height = rect.height()*80/100;
		 if(getContext().getResources().getBoolean(R.bool.dualScreen)) height = height/2;
		 int width = book.getCoverImageWidth()*height/book.getCoverImageHeight();
		 int padding = (int)(height*2.5) / 100;
		 Log.i(TAG, "width: "+width+"; height: "+height+"; padding: "+padding);
			
		 view.setLayoutParams(new Gallery.LayoutParams(width + (padding*2), height + (padding*2)));
		 view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		 view.setPadding(padding, padding, padding, padding);
		 view.setBackgroundResource(R.color.bookCoverBorderColor);

		 // Decoding or grayscale failures are logged, and the view is returned without an image.
		 try {
			Bitmap bm = BitmapFactory.decodeFile(getCache().getFile(book.getCoverImageUrl()).getAbsolutePath());
			// The same trial rule as the activity: catalog covers and library covers at position
			// >= trialBooks are grayed out.
			if(trialBooks > 0 && (! library || position >= trialBooks)) bm = toGrayscale(bm);
			view.setImageBitmap(bm);
		} catch (Exception e) {
			Log.e(TAG, "Failed to create Bitmap", e);
		}
		
		return view;
	}
	
	public Bitmap toGrayscale(Bitmap bmpOriginal)
	{        
	    int height = bmpOriginal.getHeight();
	    int width = bmpOriginal.getWidth();    

	    // The original is drawn through a zero-saturation colour matrix onto a new RGB_565 bitmap,
	    // which has no alpha channel, so transparent areas are not kept.
	    Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
	    Canvas canvas = new Canvas(bmpGrayscale);
	    Paint paint = new Paint();
	    ColorMatrix cm = new ColorMatrix();
	    cm.setSaturation(0);
	    ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
	    paint.setColorFilter(f);
	    canvas.drawBitmap(bmpOriginal, 0, 0, paint);
	    return bmpGrayscale;
	}	
}
