/*
 * Shows a gallery of book covers, either as the user's library or as a catalog when the launching
 * intent's "isLibrary" extra is false. Startup is a chain of messages on one Handler. In library
 * mode a splash is shown, storage is checked and Library is fetched on a worker thread, which
 * posts INIT_LIBRARY or DOWNLOAD_FAILED. INIT_LIBRARY waits out the rest of the splash time and
 * posts LOAD_LIBRARY, which swaps in the gallery layout and builds a LibraryAdapter whose cover
 * downloads report back through SHOW_GALLERY, ENABLE_GALLERY, DOWNLOAD_CANCEL and DOWNLOAD_FAILED.
 * Catalog mode skips the splash and starts at INIT_LIBRARY, and the optional billing and ad
 * handlers follow the activity lifecycle.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.caldavel.istorybooks.ads.AdHandler;
import com.caldavel.istorybooks.billing.AutoBillingHandler;
import com.caldavel.istorybooks.billing.BillingHandler;

public class LibraryActivity extends Activity implements Runnable {
	private static final String TAG = "LibraryActivity";
	/**
	 * Message codes dispatched by messageHandler; they must stay distinct because handleMessage
	 * switches on them.
	 */
	private static final int GET_LIBRARY = 1;
	private static final int CHECK_STORAGE = 2;
	private static final int INIT_LIBRARY = 3;
	private static final int LOAD_LIBRARY = 4;
	private static final int SHOW_GALLERY = 5;
	private static final int ENABLE_GALLERY = 6;
	private static final int DOWNLOAD_CANCEL = 7;
	private static final int CLOSE_LIBRARY = 8;
	private static final int DOWNLOAD_FAILED = 9;
	private static final int INIT_GALLERY = 10;
	
	private Library library;
	private LibraryAdapter adapter;
	/**
	 * Milliseconds the splash should stay up, counted from splashVisibleMillis; it stays 3000
	 * until getLibrary recomputes it from the flipper.
	 */
	private int splashTime = 3000;
	private long splashVisibleMillis;
	private InitialContentTask initialContentTask = null;
	/**
	 * Makes the catalog password dialog appear at most once per activity instance, even when
	 * showGallery runs again after a storage switch or a restart.
	 */
	private boolean passwordDialogShown = false;
	private AdHandler adHandler = null;
	private BillingHandler billingHandler = null;
	 
	/**
	 * Created on the main thread, so messages posted from the worker thread in run() execute their
	 * view code on the main thread.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_LIBRARY:
				getLibrary();
				break;
			case CHECK_STORAGE:
				checkStorage();
				break;
			case INIT_LIBRARY:
				initLibrary();
				break;
			case LOAD_LIBRARY:
				loadLibrary();
				break;
			case SHOW_GALLERY:
				showGallery(true);
				break;
			case INIT_GALLERY:
				initGallery();
				break;
			case ENABLE_GALLERY:
				enableGallery(true);
				break;
			case DOWNLOAD_CANCEL:
				// In library mode the gallery is disabled and a toast shown, and CLOSE_LIBRARY is
				// posted 2 s later so the toast is visible before finishing; in catalog mode the
				// activity finishes at once.
				if(isLibrary()) {
					enableGallery(false);
					Message msg2 = new Message();
					msg2.what = CLOSE_LIBRARY;
					messageHandler.sendMessageDelayed(msg2, 2000);
					Toast.makeText(LibraryActivity.this, R.string.libraryCancelMessage, Toast.LENGTH_SHORT).show();				
				} else {
					finish();
				}
				break;
			case DOWNLOAD_FAILED:
				// Any failure closes the activity after the same 2 s delay, with a library or
				// catalog message.
				enableGallery(false);
				Message msg2 = new Message();
				msg2.what = CLOSE_LIBRARY;
				messageHandler.sendMessageDelayed(msg2, 2000);
				Toast.makeText(LibraryActivity.this, isLibrary()?R.string.libraryFailMessage:R.string.catalogFailMessage, Toast.LENGTH_LONG).show();				
				break;
			case CLOSE_LIBRARY:
				finish();				
			}

			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// create billing handler
		if(getResources().getBoolean(R.bool.useBillingHandler)) {
			billingHandler = new AutoBillingHandler();
			billingHandler.create(LibraryActivity.this);
		}
		
		if (isLibrary()) {
			// Device code 1 gets its own splash layout; every other device gets the standard
			// splash.
			switch (Util.getDeviceCode()) {
			case 1:
				setContentView(R.layout.alcatel_onetouch);
				break;
			default:
				setContentView(R.layout.splash);
			}
			splashVisibleMillis = System.currentTimeMillis();
			library = Library.getInstance(this, false);
			// Runs before InitialContentTask is built, so the cache handed to it already has any
			// automatic external-storage choice applied.
			checkStorage();
	
			// show books in cache while new content is downloading						
			initialContentTask = new InitialContentTask(this, (ProgressBar) findViewById(R.id.splashProgressBar), library.getCache(), messageHandler, GET_LIBRARY);
			// With no cached content the library fetch starts at once; otherwise the task holds
			// the handler and the GET_LIBRARY code for posting it.
			if(!initialContentTask.hasContent()) {
				messageHandler.sendEmptyMessage(GET_LIBRARY);
			}
		} else {
			messageHandler.sendEmptyMessage(INIT_LIBRARY);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(billingHandler != null) {
			billingHandler.start();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// After the activity comes back from being stopped, the Library is fetched again: an
		// incomplete load closes the activity through DOWNLOAD_FAILED, and a changed library
		// rebuilds the gallery.
		library = Library.getInstance(this);
		if(!library.isLoadComplete()) {
			messageHandler.sendEmptyMessage(DOWNLOAD_FAILED);
		} else if(library.isLibraryChanged()) {
			initGallery();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(adHandler != null) {
			adHandler.setActive(false);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(billingHandler != null) {
			billingHandler.resume();
		}
		if(adHandler != null) {
			adHandler.setActive(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(billingHandler != null) {
			billingHandler.destroy();
		}		
		
		// initialContentTask is nulled once GET_LIBRARY runs, so only a task that has not yet
		// reached that step is cancelled here.
		if(initialContentTask != null) {
			initialContentTask.cancel(false);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The storage menu exists only when the storage option is enabled.
		if(!getResources().getBoolean(R.bool.enableStorageOption)) {
			return false;
		}
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.library, menu);
		return true;
	}	

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		MenuItem item = menu.findItem(R.id.storage);
		
		if(library != null) {
			// Storage state is refreshed before the item is set; the item is disabled when
			// external storage is unavailable, and its title names the storage to switch to, so it
			// reads "internal" while external is in use.
			library.getCache().checkStorage();
			
			if(!library.getCache().canStoreExternal()) {
				item.setEnabled(false);
			}
			
			item.setTitle(library.getCache().isExternalStorage()?R.string.storageOptionsInternal:R.string.storageOptionsExternal);
			
			return super.onPrepareOptionsMenu(menu);
		} else {
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.isCheckable()) {
			item.setChecked(!item.isChecked());
		}
		
		Log.i(TAG, "menu item[" + item.getTitle() +"]->checked:" + item.isChecked());
		
		// The switch is ignored while the adapter is downloading or before it exists; otherwise
		// the library cache flips, the gallery is disabled, the adapter cache follows the new
		// setting, and the covers are downloaded again with ENABLE_GALLERY re-enabling the gallery
		// when done.
		if(item.getItemId() == R.id.storage) {
			if(adapter != null) {
				if(!adapter.isDownloading()) {
					library.getCache().setExternalStorage(!library.getCache().isExternalStorage());
					item.setTitle(library.getCache().isExternalStorage()?R.string.storageOptionsInternal:R.string.storageOptionsExternal);
					
					enableGallery(false);
					adapter.getCache().setExternalStorage(library.getCache().isExternalStorage(), false);
					adapter.startDownload(messageHandler, ENABLE_GALLERY, DOWNLOAD_CANCEL, DOWNLOAD_FAILED);
				}
			}
		}
		
		return true;
	}

	private boolean isLibrary() {
		// Library mode is the default: a missing intent, missing extras or missing key all yield
		// true, and only an explicit false selects catalog mode.
		return getIntent() != null && getIntent().getExtras() != null?getIntent().getExtras().getBoolean("isLibrary", true):true;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	private void getLibrary() {
		// Clearing the task here keeps onDestroy from cancelling a task that has already handed
		// off.
		initialContentTask = null;
		if (isLibrary()) {
			ViewFlipper flipper = (ViewFlipper) findViewById(R.id.splashflipper);
			int splashInterval = getResources().getInteger(R.integer.splashInterval);
			if (flipper != null) {
				// Example with 3 flipper pages and a 2000 ms interval: if more than 2000 ms has
				// already passed, the flipper advances and splashTime becomes (3-1)*2000 = 4000;
				// otherwise it is 3*2000 = 6000. A single page past its interval gives 0, and no
				// flipper gives one interval.
				if (splashVisibleMillis > 0 && (System.currentTimeMillis() - splashVisibleMillis) > splashInterval) {
					// we've moved on from the splash page
					flipper.showNext();
					if (flipper.getChildCount() - 1 > 0) {
						splashTime = (flipper.getChildCount() - 1) * splashInterval;
					} else {
						splashTime = 0;
					}
				} else {
					splashTime = flipper.getChildCount() * splashInterval;
				}
				flipper.setFlipInterval(splashInterval);
				flipper.startFlipping();
			} else {
				splashTime = splashInterval;
			}
			
			// The clock restarts here, so initLibrary measures splashTime from this point.
			splashVisibleMillis = System.currentTimeMillis();
			
		}
				
		// The Library fetch runs off the main thread; run() reports back only through
		// messageHandler.
		new Thread(this).start(); // update Library instance
	}

	/**
	 * An exception is logged and reported as a failed download.
	 */
	public void run() {
		// Runs on the worker thread and touches no views; the outcome is posted as INIT_LIBRARY or
		// DOWNLOAD_FAILED, and any exception also counts as a failed download.
		try {
			library = Library.getInstance(this);
			if(!library.isLoadComplete()) {
				messageHandler.sendEmptyMessage(DOWNLOAD_FAILED);
			} else {			
				messageHandler.sendEmptyMessage(INIT_LIBRARY);
			}
		} catch (Exception e) {
			Log.e(TAG, "FAILED TO GET LIBRARY", e);
			messageHandler.sendEmptyMessage(DOWNLOAD_FAILED);
		}
	}

	private void checkStorage() {
		library = Library.getInstance(this, false);
		// External storage is chosen automatically only on first use: the option must be enabled,
		// external storage available, and no choice recorded yet.
		if(getResources().getBoolean(R.bool.enableStorageOption) && library.getCache().canStoreExternal() && !library.getCache().isExternalStorageSet()) {
			Log.i(TAG, "using external storage");
			library.getCache().setExternalStorage(true, true);
		}
	}
	
	private void initLibrary() {
		// The load result is checked again here because this step is also the direct entry point
		// in catalog mode.
		library = Library.getInstance(this);
		
		if(!library.isLoadComplete()) {
			messageHandler.sendEmptyMessage(DOWNLOAD_FAILED);
		} else {
			Message msg = new Message();
			msg.what = LOAD_LIBRARY;
			if (isLibrary()) {
				if(billingHandler != null) {
					if(getResources().getBoolean(R.bool.removePremiumBooksOnExpire)) {
						Log.i(TAG, "removePremiumBooksOnExpire is true");
						// Premium books are removed only when all three hold: the subscription is
						// expired, it was not activated, and the library holds at least one
						// premium book.
						if(billingHandler.isExpired() && !billingHandler.wasActivated() && library.getPremiumBooksInLibraryCount() > 0) {
							Toast.makeText(this, R.string.subscrExpiredMessage, Toast.LENGTH_LONG).show();
							library.removePremiumBooksFromLibrary();
						}
					} else {
						Log.i(TAG, "removePremiumBooksOnExpire is false");
					}
				}
				// Example: with splashTime 6000 and 2500 ms elapsed, LOAD_LIBRARY is delayed 3500
				// ms; with 7000 ms elapsed it is sent at once.
				long displayTime = System.currentTimeMillis() - splashVisibleMillis;
				if (splashTime > displayTime) {
					messageHandler.sendMessageDelayed(msg, splashTime - displayTime);
				} else {
					messageHandler.sendMessage(msg);
				}
			} else {
				messageHandler.sendMessage(msg);
			}
		}
	}
	
	private void loadLibrary() {
		// The gallery layout must be in place before initGallery looks up the gallery, add button
		// and ad views.
		setContentView(isLibrary()?R.layout.library:R.layout.catalog);
		initGallery();
	}
	
	private void initGallery() {
		Gallery gallery = (Gallery) findViewById(R.id.library);
		// A new adapter replaces the old one on each call, including rebuilds from onRestart, and
		// takes the library or catalog books according to the mode.
		adapter = new LibraryAdapter(LibraryActivity.this, isLibrary()?library.getLibrary():library.getCatalog(), isLibrary(), library.hasNewBooks());
		
		// display any pre-cached images
		if(adapter.getDownloadCount() == 0) {
			showGallery(false);
		} else {
			adapter.startDownload(messageHandler, SHOW_GALLERY, DOWNLOAD_CANCEL, DOWNLOAD_FAILED);
		}
		
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				Book book = (Book)adapter.getItem(position);
				
				Log.i(TAG, "tapped on " + book.toString());

				int trialBooks = getResources().getInteger(R.integer.trialBooks);
				Log.i(TAG, "trialBooks: " + trialBooks);
				// When trialBooks > 0, catalog books and library books at position >= trialBooks
				// open the trial dialog instead; with trialBooks 2, only positions 0 and 1 open.
				// LibraryAdapter grays out covers under the same rule.
				if(trialBooks > 0 && (! book.isLibrary() || position >= trialBooks)) {
					showTrialDialog(book);
				} else {
					Log.i(TAG, "starting BookActivity with " + book);
					
					String action = LibraryActivity.this.getPackageName() + ".";
					// The action is the package name plus ".BOOK_PORTRAIT" or ".BOOK", chosen by
					// the book's orientation.
					if(book.isPortrait()) {
						action += "BOOK_PORTRAIT";
					} else {
						action += "BOOK";
					}
					
					Intent intent = new Intent(action, LibraryActivity.this.getIntent().getData());				
					if(action.contains("BOOK")) {
						intent.putExtra("contentUrl", book.getContentUrl());
					}
					
					// With billing enabled, the intent and the book's premium flag go to the
					// billing handler instead of being started here.
					if(billingHandler != null) {
						Log.i(TAG, "using " + String.valueOf(billingHandler));
						billingHandler.open(intent, book.isPremium());
					} else {
						Log.i(TAG, "action: " + action);
						startActivity(intent);
					}
				}
			}
		});
		
		// display add button
		ImageButton addImg = (ImageButton) findViewById(R.id.addButton);
		if(addImg != null) {
			// The icon shows whether new books exist, and the focus listener swaps in the matching
			// focused variant.
			addImg.setImageResource(library.hasNewBooks()?R.drawable.addnew:R.drawable.add);
			addImg.setOnFocusChangeListener(new ImageButton.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if(hasFocus) {
						((ImageButton)view).setImageResource(library.hasNewBooks()?R.drawable.addnew_focus:R.drawable.add_focus);
					} else {
						((ImageButton)view).setImageResource(library.hasNewBooks()?R.drawable.addnew:R.drawable.add);
					}
				}
			});
			addImg.setOnClickListener(new ImageButton.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(TAG, "starting CatalogAcitivity");
					
					String action = LibraryActivity.this.getPackageName() + ".CATALOG";
					Intent intent = new Intent(action, LibraryActivity.this.getIntent().getData());
					// isLibrary() reads this extra, so false selects catalog mode.
					intent.putExtra("isLibrary", false);
					Log.i(TAG, "action: " + action);
					startActivity(intent);
				}
			});
			
			// The button is shown only when the catalog is enabled and non-empty; INVISIBLE keeps
			// its space in the layout.
			addImg.setVisibility(getResources().getBoolean(R.bool.showCatalog) && library.getCatalog().size() > 0?View.VISIBLE:View.INVISIBLE);
		}
		
		// Library and catalog each have their own ad flag; onPause and onResume toggle the handler
		// created here.
		if(getResources().getBoolean(isLibrary()?R.bool.showLibraryAd:R.bool.showCatalogAd)) {
			adHandler = new AdHandler(LibraryActivity.this, library.getCache(), (ImageButton) findViewById(R.id.ad));
			adHandler.load();		
		}
	}

	private void showGallery(boolean downloadFlag) {
		Gallery gallery = (Gallery) findViewById(R.id.library);
		if (gallery != null) {
			Log.i(TAG, (downloadFlag?"download complete.":"nothing to download.") + " setting adapter of the library gallery");
			gallery.setAdapter(adapter);
			// A protected catalog asks for the password once, when its gallery is first filled.
			if(! isLibrary() && getResources().getBoolean(R.bool.protectCatalog) && ! passwordDialogShown) {
				new PasswordDialog(this).show();
				passwordDialogShown = true;
			}
		}
	}
	
	private void enableGallery(boolean enabled) {
		Gallery gallery = (Gallery) findViewById(R.id.library);
		if (gallery != null) {
			Log.i(TAG, (enabled?"enabling":"disabling") + " library gallery");
			gallery.setEnabled(enabled);
		}
	}

	
	private void showTrialDialog(Book book) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.trialAlertMessage);
		// The dialog cannot be dismissed by back or outside taps, so the user must pick a button;
		// the negative button only closes it.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.trialAlertPositiveButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Util.showMarket(LibraryActivity.this, 2);
			}
		});

		builder.setNegativeButton(R.string.trialAlertNegativeButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// do nothing
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
}
