/*
 * Saves a registered cache map to a private file through AudioCacheSaver, then loads it back
 * through AudioCacheLoader into a fresh AudioCacheService. Each step starts the helper with an
 * action sent to onStartCommand, runs it with host.runStarted, and waits for its broadcast.
 * Unregistering the map between save and load forces the second service to read the file rather
 * than reuse the map in memory.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
	/**
	 * Host is built with the broadcast actions that the tests below wait for.
	 */
	private final Host host = new Host(Host.CACHE + "broadcast.SAVED", Host.CACHE + "broadcast.LOADED",
			Host.CACHE + "broadcast.ERROR");
	/**
	 * A random name keeps files left by other runs from being loaded by mistake.
	 */
	private final String filename = "cache-" + UUID.randomUUID();

	@Test
	public void savedCacheLoadsBackAndMergesItemsSetMeanwhile() throws Exception {
		AudioCacheService first = host.createCacheService();
		first.setItemPinned("http://h/saved.mp3", true);
		first.onStartCommand(Host.cacheAction("SAVE_CACHE").putExtra(Host.EXTRA + "FILENAME", filename), 0, 1);
		host.runStarted(AudioCacheSaver.class);
		assertEquals(filename, host.await(Host.CACHE + "broadcast.SAVED").getStringExtra(Host.EXTRA + "FILENAME"));
		assertTrue(host.app.getFileStreamPath(filename).exists());
		first.onDestroy();
		// Without this, the second service could pick up the registered map and the load would
		// prove nothing.
		AudioCacheService.putCacheMap(filename, null);

		AudioCacheService second = host.createCacheService();
		second.setCurrentFile(filename, false);
		// This item is added before the loader runs, so it checks that loading merges into the
		// live map instead of replacing it.
		second.setItemStatus("http://h/meanwhile.mp3", CacheItem.Status.QUEUED);
		host.runStarted(AudioCacheLoader.class);
		assertEquals(filename, host.await(Host.CACHE + "broadcast.LOADED").getStringExtra(Host.EXTRA + "FILENAME"));
		assertTrue(second.getItem("http://h/saved.mp3").pinned);
		assertEquals(CacheItem.Status.QUEUED, second.getItem("http://h/meanwhile.mp3").status);
		// Loading registers the service's own map instance under the file name, not a copy.
		assertTrue(AudioCacheService.getCacheMap(filename) == second.cacheMap);
	}

	@Test
	public void loadingAMissingOrUnreadableFileIsAnError() throws Exception {
		AudioCacheService service = host.createCacheService();
		service.onStartCommand(Host.cacheAction("LOAD_CACHE").putExtra(Host.EXTRA + "FILENAME", filename), 0, 1);
		host.runStarted(AudioCacheLoader.class);
		host.await(Host.CACHE + "broadcast.ERROR");

		try (FileOutputStream out = host.app.openFileOutput(filename, 0)) {
			// Unparseable content ends in ERROR just as a missing file does, and it leaves no map
			// registered.
			out.write("{not json".getBytes());
		}
		service.onStartCommand(Host.cacheAction("LOAD_CACHE").putExtra(Host.EXTRA + "FILENAME", filename), 0, 2);
		host.runStarted(AudioCacheLoader.class);
		host.await(Host.CACHE + "broadcast.ERROR");
		assertEquals(null, AudioCacheService.getCacheMap(filename));
	}

	@Test
	public void savingAMapNoLongerRegisteredIsAnError() throws Exception {
		AudioCacheService service = host.createCacheService();
		service.onStartCommand(Host.cacheAction("SAVE_CACHE").putExtra(Host.EXTRA + "FILENAME", filename), 0, 1);
		// The map is unregistered after the request is queued but before the saver runs, so the
		// saver finds nothing to write.
		AudioCacheService.putCacheMap(filename, null);
		host.runStarted(AudioCacheSaver.class);
		host.await(Host.CACHE + "broadcast.ERROR");
		assertFalse(host.app.getFileStreamPath(filename).exists());
	}
}
