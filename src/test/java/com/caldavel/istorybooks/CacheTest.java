/*
 * Exercises Cache against ContentServer serving stubs/content: refreshing, falling back to old
 * copies, failed downloads leaving no file, and makeRoom's age order.
 */
package com.caldavel.istorybooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private static final String URL = "http://localhost:18080/";

	@Test
	public void oldContentIsDownloadedAgainOrReadWhileServerIsDown() throws Exception {
		Cache cache = new Cache(RuntimeEnvironment.getApplication());
		HttpServer server = ContentServer.start(new File("stubs/content"));
		try {
			// The first get caches library.xml as the only file of the "library" folder. Setting
			// its date to 0 makes the next get, with a 1000 ms age limit, download again and stamp
			// a new date.
			cache.get(URL + "library.xml", "library", 1000).close();
			File copy = cache.getDir("library").listFiles()[0];
			copy.setLastModified(0);
			cache.get(URL + "library.xml", "library", 1000).close();
			assertNotEquals(0, copy.lastModified());
			// missing.png is not served, so getFile throws and leaves no file behind.
			assertThrows(IOException.class, () -> cache.getFile(URL + "missing.png"));
			assertTrue(cache.needDownload(URL + "missing.png"));
		} finally {
			server.stop(0);
		}
		File copy = cache.getDir("library").listFiles()[0];
		copy.setLastModified(0);
		// With the server stopped, the stale copy is still read and its date stays 0, showing that
		// no file replaced it.
		assertTrue(cache.get(URL + "library.xml", "library", 1000).read() > 0);
		assertEquals(0, copy.lastModified());
		// book1.xml was never cached in that folder, so there is nothing to fall back on.
		assertThrows(IOException.class, () -> cache.get(URL + "book1.xml", "library", 1000));
	}

	@Test
	public void makeRoomDeletesLeastRecentlyModifiedFiles() throws Exception {
		long maxBytes = Cache.MAX_BYTES;
		// Two 6-byte files total 12, which is over 10, and removing the older one leaves 6.
		Cache.MAX_BYTES = 10;
		try {
			File dir = RuntimeEnvironment.getApplication().getFilesDir();
			File older = write(new File(dir, "older"), 1000);
			File newer = write(new File(dir, "newer"), 2000);
			new Cache(RuntimeEnvironment.getApplication()).makeRoom();
			assertFalse(older.exists());
			assertTrue(newer.exists());
		} finally {
			Cache.MAX_BYTES = maxBytes;
		}
	}

	private static File write(File file, long lastModified) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[6]);
		}
		file.setLastModified(lastModified);
		return file;
	}
}
