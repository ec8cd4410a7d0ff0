/*
 * Drives LibraryActivity, BookActivity and the billing handler under Robolectric against
 * ContentServer serving stubs/content, checking what the screens show and which intents they
 * start. Each test starts from a fresh Library and a running server, and may restart the server on
 * a trimmed copy of the content made in a temporary folder. Waits go through Host.runUntil, so a
 * condition that never comes true shows up only as a later failed assertion.
 */
package com.caldavel.istorybooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldavel.istorybooks.billing.AutoBillingHandler;
import com.caldavel.istorybooks.billing.BillingHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.ContentServer;
import store.StoreBilling;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
	private static final String URL = "http://localhost:18080/";
	/**
	 * Sample content served by every test unless a test replaces it with a contentWithout copy.
	 */
	private static final File CONTENT = new File("stubs/content");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;

	@Before
	public void setUp() throws IOException {
		// Clears the singleton so each test loads the library as a new process would.
		Host.newProcess();
		server = ContentServer.start(CONTENT);
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Resets the store state so that a subscribed test does not carry over into the next.
		StoreBilling.setSubscribed(false);
	}

	@Test
	public void startShowsLibraryWithoutPremiumBooksWhileUnsubscribed() throws Exception {
		LibraryActivity activity = start(LibraryActivity.class, new Intent(Intent.ACTION_MAIN));
		// Without a subscription, book3 is missing from the owned books shown, while the
		// subscribed test sees all five; the cover of book5 is already in the cache.
		assertEquals(Arrays.asList(URL + "book1.xml", URL + "book2.xml", URL + "book4.xml", URL + "book5.xml"), books(activity));
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.subscrExpiredMessage)));
		assertFalse(new Cache(activity).needDownload(URL + "cover5.png"));
	}

	@Test
	public void splashFollowsDeviceModel() {
		int splash = splashColor();
		// Util.getDeviceCode gives 1 for this model and 0 for the default, and the splash
		// background is expected to differ between the two.
		ShadowBuild.setModel("One Touch 990");
		assertNotEquals(splash, splashColor());
	}

	@Test
	public void secondStartReadsCachedContentWithoutServer() throws Exception {
		start(LibraryActivity.class, new Intent(Intent.ACTION_MAIN));
		// Only the Library singleton is cleared; the cached files stay, and because they are fresh
		// they are read without contacting the stopped server.
		Host.newProcess();
		server.stop(0);
		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		ProgressBar bar = activity.findViewById(R.id.splashProgressBar);
		waitForGallery(activity);
		assertEquals(4, books(activity).size());
		// InitialContentTask sets the maximum to the number of cached files and steps once per
		// file, so a full bar means it read them all.
		assertTrue(bar.getMax() > 0 && bar.getProgress() == bar.getMax());
	}

	@Test
	public void tappingCoverInsideTrialOpensBook() throws Exception {
		LibraryActivity activity = start(LibraryActivity.class, new Intent(Intent.ACTION_MAIN));
		gallery(activity).performItemClick(null, 0, 0);
		assertEquals("com.caldavel.istorybooks.BOOK", shadowOf(activity).getNextStartedActivity().getAction());
		// Item 1 is book2, which carries the portrait action that BookActivity turns into its
		// portrait flag.
		gallery(activity).performItemClick(null, 1, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.caldavel.istorybooks.BOOK_PORTRAIT", intent.getAction());
		assertEquals(URL + "book2.xml", intent.getStringExtra("contentUrl"));

		BookActivity book = start(BookActivity.class, intent);
		AdapterView<?> pages = gallery(book);
		// book2 has two pages, and the second page's view holds its text as the child at index 1.
		assertEquals(2, pages.getAdapter().getCount());
		ViewGroup page = (ViewGroup) pages.getAdapter().getView(1, null, pages);
		TextView text = (TextView) page.getChildAt(1);
		assertEquals("The fox rolled the ball all the way home.", text.getText().toString());
		assertEquals(View.VISIBLE, text.getVisibility());
	}

	@Test
	public void tappingCoverOutsideTrialShowsTrialDialog() throws Exception {
		LibraryActivity activity = start(LibraryActivity.class, new Intent(Intent.ACTION_MAIN));
		// Item 3 is book5, the last of the four shown. The dialog's negative button starts
		// nothing, and the positive one opens the store page for result.
		gallery(activity).performItemClick(null, 3, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(activity).getNextStartedActivity());

		gallery(activity).performItemClick(null, 3, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult market = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("market://details?id=com.caldavel.istorybooks", market.intent.getDataString());
	}

	@Test
	public void addButtonOpensCatalogBehindPassword() throws Exception {
		LibraryActivity activity = start(LibraryActivity.class, new Intent(Intent.ACTION_MAIN));
		ImageButton add = activity.findViewById(R.id.addButton);
		assertEquals(R.drawable.addnew, shadowOf(add.getDrawable()).getCreatedFromResId());
		// The focus listener swaps the drawable from addnew to addnew_focus.
		add.getOnFocusChangeListener().onFocusChange(add, true);
		assertEquals(R.drawable.addnew_focus, shadowOf(add.getDrawable()).getCreatedFromResId());
		add.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.caldavel.istorybooks.CATALOG", intent.getAction());

		LibraryActivity catalog = start(LibraryActivity.class, intent);
		// The CATALOG screen lists the books not owned, here book6 and book7.
		assertEquals(Arrays.asList(URL + "book6.xml", URL + "book7.xml"), books(catalog));
		enterPassword(catalog.getString(R.string.catalogPassword));
		assertFalse(catalog.isFinishing());
		gallery(catalog).performItemClick(null, 0, 0);
		assertEquals(catalog.getString(R.string.trialAlertMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		LibraryActivity wrong = start(LibraryActivity.class, intent);
		// Any text other than the catalogPassword resource closes the screen with a toast.
		enterPassword("");
		assertTrue(wrong.isFinishing());
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.passwordWrongMessage)));
	}

	@Test
	public void storageMenuDownloadsCoversIntoOtherStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final LibraryActivity activity = start(LibraryActivity.class, new Intent(Intent.ACTION_MAIN));
		Cache cache = new Cache(activity);
		// With external storage mounted, the saved choice is external; switching this instance to
		// internal without saving shows that cover1 is absent there.
		assertTrue(cache.isExternalStorage());
		cache.setExternalStorage(false, false);
		assertTrue(cache.needDownload(URL + "cover1.png"));

		shadowOf(activity).clickMenuItem(R.id.storage);
		// The storage menu item is expected to save the other storage choice and download the
		// covers there; the wait ends once the gallery is enabled again.
		Host.runUntil(() -> gallery(activity).isEnabled());
		cache = new Cache(activity);
		assertFalse(cache.isExternalStorage());
		assertFalse(cache.needDownload(URL + "cover1.png"));
	}

	@Test
	public void failedOrCancelledDownloadClosesScreen() throws Exception {
		server.stop(0);
		// With no server the first load fails, so the screen closes with the library failure
		// toast.
		LibraryActivity failed = start(LibraryActivity.class, new Intent(Intent.ACTION_MAIN));
		assertTrue(failed.isFinishing());
		assertTrue(ShadowToast.showedToast(failed.getString(R.string.libraryFailMessage)));

		Host.newProcess();
		// The server now lacks page2.png. The new screen's progress dialog is caught and
		// cancelled, which should close it with the cancel toast.
		server = ContentServer.start(contentWithout("page2.png"));
		final LibraryActivity cancelled = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		ShadowDialog.getLatestDialog().cancel();
		Host.runUntil(cancelled::isFinishing);
		assertTrue(ShadowToast.showedToast(failed.getString(R.string.libraryCancelMessage)));

		// book1 is expected to fail to download because page2.png is not served.
		BookActivity book = start(BookActivity.class, new Intent("com.caldavel.istorybooks.BOOK").putExtra("contentUrl", URL + "book1.xml"));
		assertTrue(book.isFinishing());
		assertTrue(ShadowToast.showedToast(book.getString(R.string.bookFailMessage)));

		// A new run after a failed one reports on its own files.
		List<Integer> signals = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper(), msg -> signals.add(msg.what));
		// Codes 1, 2 and 3 stand for show, cancel and failure, as in BookActivity. The first run
		// fails on the missing page, and the second, against the full content, shows.
		BookAdapter adapter = new BookAdapter(book, URL + "book1.xml", true, false);
		adapter.startDownload(handler, 1, 2, 3);
		Host.runUntil(() -> signals.size() == 1);
		server.stop(0);
		server = ContentServer.start(CONTENT);
		adapter.startDownload(handler, 1, 2, 3);
		Host.runUntil(() -> signals.size() == 2);
		assertEquals(Arrays.asList(3, 1), signals);
	}

	@Test
	public void activeSubscriptionKeepsPremiumBookAndOpensIt() throws Exception {
		StoreBilling.setSubscribed(true);
		LibraryActivity activity = start(LibraryActivity.class, new Intent(Intent.ACTION_MAIN));
		// With a subscription, book3 stays among the owned books, so five are shown and item 2
		// opens it.
		assertEquals(5, books(activity).size());
		gallery(activity).performItemClick(null, 2, 0);
		assertEquals(URL + "book3.xml", shadowOf(activity).getNextStartedActivity().getStringExtra("contentUrl"));
	}

	@Test
	public void premiumBookWithoutSubscriptionIsRefused() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BillingHandler billing = new AutoBillingHandler();
		billing.create(activity);
		// start asks the store, which tearDown left unsubscribed, so the premium open is refused
		// with a toast while the plain one starts.
		billing.start();
		billing.open(new Intent("com.caldavel.istorybooks.BOOK"), true);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.subscrExpiredMessage)));
		billing.open(new Intent("com.caldavel.istorybooks.BOOK"), false);
		assertEquals("com.caldavel.istorybooks.BOOK", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void adShowsAndOpensItsLink() throws Exception {
		LibraryActivity activity = start(LibraryActivity.class, new Intent(Intent.ACTION_MAIN));
		final ImageButton ad = activity.findViewById(R.id.ad);
		// The ad arrives from AdHandler's own thread, so the test waits for the button to become
		// visible.
		Host.runUntil(() -> ad.getVisibility() == View.VISIBLE);
		ad.performClick();
		assertEquals(activity.getString(R.string.adLinkUrl), shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void missingAdLeavesButtonHidden() throws Exception {
		server.stop(0);
		server = ContentServer.start(contentWithout("ad.png"));
		LibraryActivity activity = start(LibraryActivity.class, new Intent(Intent.ACTION_MAIN));
		// Gives AdHandler's thread time to fail and the main looper a chance to run anything it
		// posted before the check that the button stayed GONE.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(4, books(activity).size());
		assertEquals(View.GONE, activity.findViewById(R.id.ad).getVisibility());
	}

	@Test
	public void comingBackRebuildsGalleryOnlyWhenLibraryChanged() throws Exception {
		ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
		LibraryActivity activity = controller.get();
		waitForGallery(activity);
		Adapter shown = gallery(activity).getAdapter();
		controller.pause().stop().restart().start().resume();
		// An unchanged library keeps the same adapter instance across a restart.
		assertSame(shown, gallery(activity).getAdapter());

		File content = contentWithout("book4.xml");
		File library = new File(content, "library.xml");
		String xml = new String(Files.readAllBytes(library.toPath()), StandardCharsets.UTF_8);
		// Drops every line that mentions book4.xml, so the book element must sit on one line
		// ending in a newline; contentWithout has already removed book4.xml itself.
		Files.write(library.toPath(), xml.replaceAll(".*book4.xml.*\n", "").getBytes(StandardCharsets.UTF_8));
		server.stop(0);
		server = ContentServer.start(content);
		for (File file : new Cache(activity).getDir("library").listFiles()) {
			// Dating the cached files to 0 makes them older than REFRESH_MILLIS, so the next load
			// downloads the edited library.xml.
			file.setLastModified(0);
		}
		controller.pause().stop().restart().start().resume();
		// The URL list loses book4, and the shown list is expected to follow.
		assertEquals(Arrays.asList(URL + "book1.xml", URL + "book2.xml", URL + "book5.xml"), books(activity));
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) throws InterruptedException {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		waitForGallery(activity);
		return activity;
	}

	private static void waitForGallery(final Activity activity) throws InterruptedException {
		// This wait also stops when the activity is finishing, so callers check isFinishing
		// themselves when they expect a failure.
		Host.runUntil(() -> activity.isFinishing() || gallery(activity) != null && gallery(activity).getAdapter() != null);
	}

	private static AdapterView<?> gallery(Activity activity) {
		// BookActivity shows its pages in R.id.book; every other screen is taken as the library
		// gallery.
		return activity.findViewById(activity instanceof BookActivity ? R.id.book : R.id.library);
	}

	private static List<String> books(Activity activity) {
		List<String> books = new ArrayList<String>();
		Adapter adapter = gallery(activity).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Assumes that every adapter item is a Book.
			books.add(((Book) adapter.getItem(i)).getContentUrl());
		}
		return books;
	}

	private static int splashColor() {
		// Each call begins a new process, so the splash is built afresh.
		Host.newProcess();
		ViewGroup flipper = Robolectric.buildActivity(LibraryActivity.class).setup().get().findViewById(R.id.splashflipper);
		// Reads the colour of the flipper's first child, whose background must be a ColorDrawable.
		return ((ColorDrawable) flipper.getChildAt(0).getBackground()).getColor();
	}

	private static void enterPassword(String password) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		// The positive button runs the password check, and idling the looper lets the resulting
		// finish and toast take effect.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** A copy of the sample content without the named file. */
	private File contentWithout(String name) throws IOException {
		File root = folder.newFolder();
		// Copies only the top-level entries, skipping the one with the given name.
		for (File file : CONTENT.listFiles()) {
			if (!file.getName().equals(name)) {
				Files.copy(file.toPath(), new File(root, file.getName()).toPath());
			}
		}
		return root;
	}
}
