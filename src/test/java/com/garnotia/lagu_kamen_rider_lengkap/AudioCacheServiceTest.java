/*
 * Tests AudioCacheService as a bound client sees it, through AudioCacheApi, and as a started
 * service handling DELETE. It also covers eviction from the service's map once the map holds
 * getCacheSize items. Host watches for the STATUS_CHANGE and DELETED broadcasts the service sends.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private final Host host = new Host(Host.CACHE + "broadcast.STATUS_CHANGE", Host.CACHE + "broadcast.DELETED");
	/**
	 * A unique url prefix for each test instance keeps items left in the service's map by other
	 * tests from matching.
	 */
	private final String prefix = "http://example.invalid/" + UUID.randomUUID() + "/";

	@SuppressWarnings("unchecked")
	private static AudioCacheService bind(AudioCacheService service) {
		// The binder returned by onBind hands back the service itself, which the test then uses
		// through AudioCacheApi.
		return ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
	}

	/**
	 * Gives the url a file in the cache directory, as a finished download does.
	 */
	private static File cache(AudioCacheService service, String url) throws Exception {
		service.cacheMap.setFileName(url, service.cacheMap.generateFileName(url));
		File file = new File(service.getLocalPath(url));
		file.getParentFile().mkdirs();
		// The || accepts a file that a previous call already created.
		assertTrue(file.createNewFile() || file.exists());
		return file;
	}

	@Test
	public void boundClientSetsAndReadsItems() throws Exception {
		AudioCacheApi api = bind(host.createCacheService());
		String url = prefix + "a.mp3";

		api.setItemStatus(url, CacheItem.Status.QUEUED);
		Intent change = host.await(Host.CACHE + "broadcast.STATUS_CHANGE");
		// The broadcast carries the new status by name and carries the url under the FILE extra.
		assertEquals("QUEUED", change.getStringExtra(Host.EXTRA + "STATUS"));
		assertEquals(url, change.getStringExtra(Host.EXTRA + "FILE"));

		api.setItemPinned(url, true);
		api.setItemState(url, 5, CacheItem.Status.DOWNLOADING);
		assertTrue(api.hasItem(url));
		assertTrue(api.getItem(url).pinned);
		assertEquals(5, api.getItem(url).priority);
		assertEquals(CacheItem.Status.DOWNLOADING, api.getItem(url).status);
		// Changing pinned, priority and status never gives an item a file, so it is still not
		// cached.
		assertFalse(api.isCached(url));
		assertEquals("", api.getLocalPath(url));
		assertFalse(api.hasItem(prefix + "other.mp3"));
		assertTrue(api.getCacheDirectory().endsWith("audio_cache"));
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
		AudioCacheService service = host.createCacheService();
		String url = prefix + "b.mp3";
		File file = cache(service, url);
		service.setItemPinned(url, true);
		service.setItemStatus(url, CacheItem.Status.DOWNLOADED);

		// Deletion runs asynchronously and ends in DELETED with both the url and the former file
		// path, after which the item is unpinned and READY.
		service.onStartCommand(Host.cacheAction("DELETE").putExtra(Host.EXTRA + "FROM_URI", url), 0, 1);
		Intent deleted = host.await(Host.CACHE + "broadcast.DELETED");
		assertEquals(url, deleted.getStringExtra(Host.EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra(Host.EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.getItem(url).pinned);
		assertEquals(CacheItem.Status.READY, service.getItem(url).status);

		// a file already gone: the item is reset at once
		String gone = prefix + "c.mp3";
		assertTrue(cache(service, gone).delete());
		service.setItemPinned(gone, true);
		service.setItemStatus(gone, CacheItem.Status.DOWNLOADED);
		// delete returns true, and resets the item right away, whenever the item has a file name,
		// even if the file is already gone.
		assertTrue(service.delete(gone));
		assertFalse(service.getItem(gone).pinned);
		assertEquals(CacheItem.Status.READY, service.getItem(gone).status);

		assertFalse(service.delete(prefix + "never-cached.mp3"));
	}

	@Test
	public void fullMapDropsAnUnpinnedItemAndDeletesItsFile() throws Exception {
		AudioCacheService service = host.createCacheService();
		String pinned = prefix + "pinned.mp3";
		String dropped = prefix + "dropped.mp3";
		service.setItemPinned(pinned, true);
		File file = cache(service, dropped);
		// Starting at 2 counts pinned and dropped, so the map ends up holding exactly getCacheSize
		// items; with a size of 5, for example, i runs through 2, 3 and 4.
		for (int i = 2; i < AudioCacheService.getCacheSize(); i++) {
			service.setItemState(prefix + i, 1, CacheItem.Status.QUEUED);
		}
		assertTrue(service.hasItem(dropped));

		// One item over the limit: dropped is the oldest unpinned item, so it is evicted, its file
		// is deleted, and a DELETED broadcast is sent.
		service.setItemState(prefix + "last", 1, CacheItem.Status.QUEUED);
		assertFalse(service.hasItem(dropped));
		assertFalse(file.exists());
		assertEquals(dropped, host.await(Host.CACHE + "broadcast.DELETED").getStringExtra(Host.EXTRA + "FROM_URI"));
		assertTrue(service.hasItem(pinned));
		assertTrue(service.hasItem(prefix + 2));
	}
}
