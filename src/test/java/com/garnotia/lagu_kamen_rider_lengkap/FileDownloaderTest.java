/*
 * Runs FileDownloader against a local HttpServer for each test. Downloads are started either with
 * a DOWNLOAD action or with service.download, and the queued helpers run through host.runStarted.
 * The tests check the broadcasts, the cached bytes, the item state and where the result is
 * recorded.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.UUID;

/**
 * Downloads from a server on this machine that answers /audio/ with audio bytes, /page/ with an
 * HTML page and anything else with 404.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * Progress comes from FileDownloader's own broadcast prefix, which ResultBroadcastingService
	 * builds from the service name, not from the cache service's prefix.
	 */
	private static final String PROGRESS = "com.example.lagu_kamen_rider_lengkap.FileDownloader.broadcast.PROGRESS";
	private final Host host = new Host(Host.CACHE + "broadcast.DOWNLOADED", Host.CACHE + "broadcast.ALREADY_IN_CACHE",
			Host.CACHE + "broadcast.ERROR", Host.CACHE + "broadcast.SAVED", PROGRESS);
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while overwriteReplacesACachedFile
	 * swaps in a new array.
	 */
	private volatile byte[] audio = new byte[100000];
	private String base;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system choose a free port, which is read back when base is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.startsWith("/audio/") ? audio : "<html></html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/audio/") ? "audio/mpeg" : "text/html; charset=utf-8");
			// Passing the body length fixes the response size, so the downloader can report total
			// bytes.
			exchange.sendResponseHeaders(path.startsWith("/audio/") || path.startsWith("/page/") ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The handler reads the same array, so filling it in place after start still comes before
		// any request, and the fixed seed gives the same bytes on every run.
		new Random(1).nextBytes(audio);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private String audioUrl() {
		return base + "audio/" + UUID.randomUUID() + ".mp3";
	}

	@Test
	public void downloadFetchesTheFileIntoTheCache() throws Exception {
		AudioCacheService service = host.createCacheService();
		service.setCurrentFile("cache-" + UUID.randomUUID(), false);
		String url = audioUrl();
		service.onStartCommand(Host.cacheAction("DOWNLOAD").putExtra(Host.EXTRA + "FROM_URI", url), 0, 1);
		host.runStarted(FileDownloader.class);

		Intent downloaded = host.await(Host.CACHE + "broadcast.DOWNLOADED");
		assertEquals(url, downloaded.getStringExtra(Host.EXTRA + "FROM_URI"));
		// The total reported is the full 100000 bytes that the server sent.
		assertEquals(audio.length, host.await(PROGRESS).getLongExtra(Host.EXTRA + "TOTAL_BYTES", 0));
		assertArrayEquals(audio, Files.readAllBytes(Paths.get(service.getLocalPath(url))));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
		assertTrue(service.getItem(url).pinned);
		assertTrue(shadowOf(service).isForegroundStopped());
		// A finished download is saved to the current cache file, so the saver has to run before
		// its SAVED broadcast can be awaited.
		host.runStarted(AudioCacheSaver.class);
		host.await(Host.CACHE + "broadcast.SAVED");

		service.onStartCommand(Host.cacheAction("DOWNLOAD").putExtra(Host.EXTRA + "FROM_URI", url), 0, 2);
		// No helper runs before this await, so ALREADY_IN_CACHE comes straight from the service
		// for a url it has already downloaded.
		assertEquals(url, host.await(Host.CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(Host.EXTRA + "FROM_URI"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		AudioCacheService service = host.createCacheService();
		String other = "cache-" + UUID.randomUUID();
		service.setCurrentFile(other, false);
		String url = audioUrl();
		assertTrue(service.download(url, false, false, null));
		// Switching the current file before the downloader runs shows that the result goes to the
		// file that was current when the request was made, through AudioCacheUpdater.
		service.setCurrentFile("cache-" + UUID.randomUUID(), false);
		host.runStarted(FileDownloader.class);
		host.runStarted(AudioCacheUpdater.class);

		assertEquals(url, host.await(Host.CACHE + "broadcast.DOWNLOADED").getStringExtra(Host.EXTRA + "FROM_URI"));
		assertFalse(service.hasItem(url));
		try (FileInputStream in = host.app.openFileInput(other)) {
			// The file is read back with a limit of 10 items, independent of the service's map.
			AudioCacheMap recorded = AudioCacheMap.read(in, 10);
			assertEquals(CacheItem.Status.DOWNLOADED, recorded.getItem(url).status);
			assertTrue(recorded.getItem(url).pinned);
			assertArrayEquals(audio, Files.readAllBytes(Paths.get(recorded.getLocalPath(url))));
		}
	}

	@Test
	public void unacceptableTypeAndHttpErrorsLeaveNoFile() throws Exception {
		AudioCacheService service = host.createCacheService();
		// Each case pairs a url with text its error must contain: a 200 answer of type text/html
		// is refused, and a missing path fails with HTTP 404.
		String[][] cases = {{base + "page/" + UUID.randomUUID() + ".mp3", "text/html"}, {base + "missing.mp3", "HTTP 404"}};
		for (String[] failing : cases) {
			service.download(failing[0], false, false, null);
			host.runStarted(FileDownloader.class);
			// The error text is carried under the FILE extra.
			String message = host.await(Host.CACHE + "broadcast.ERROR").getStringExtra(Host.EXTRA + "FILE");
			assertTrue(message, message.contains(failing[1]));
			assertEquals(CacheItem.Status.ERROR, service.getItem(failing[0]).status);
			assertFalse(new File(service.getLocalPath(failing[0])).exists());
		}
	}

	@Test
	public void overwriteReplacesACachedFile() throws Exception {
		AudioCacheService service = host.createCacheService();
		String url = audioUrl();
		service.download(url, false, false, null);
		host.runStarted(FileDownloader.class);
		host.await(Host.CACHE + "broadcast.DOWNLOADED");

		// The server now answers with 11 different bytes, and passing true as the second argument
		// to download replaces the cached copy.
		audio = "newer audio".getBytes();
		service.download(url, true, false, null);
		host.runStarted(FileDownloader.class);
		host.await(Host.CACHE + "broadcast.DOWNLOADED");
		assertArrayEquals(audio, Files.readAllBytes(Paths.get(service.getLocalPath(url))));
	}
}
