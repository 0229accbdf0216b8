/*
 * Drives AudioCacheMap directly and records what its two callbacks report, in order, in events.
 * The tests cover status notifications, generated file names and local paths, merging two maps,
 * and eviction once an insert passes the size limit.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private final List<String> events = new ArrayList<>();

	private AudioCacheMap map(int maxSize) {
		// The eviction callback receives the url, the path and a result flag, and records the url
		// and the flag.
		AudioCacheMap map = new AudioCacheMap(maxSize, (url, path, result) -> events.add("deleted " + url + " " + result));
		map.statusListener = (url, status) -> events.add(url + " " + status);
		return map;
	}

	@Test
	public void statusChangesAreHeardOnce() {
		AudioCacheMap map = map(10);
		map.setStatus("u", CacheItem.Status.READY);
		map.setStatus("u", CacheItem.Status.QUEUED);
		map.setStatus("u", CacheItem.Status.QUEUED);
		assertTrue(map.contains("u"));
		// Only one event is heard: setting READY on a new item is not a change, and the repeated
		// QUEUED is not either.
		assertEquals(List.of("u QUEUED"), events);
	}

	@Test
	public void fileNamesAndPaths() {
		AudioCacheMap map = map(10);
		String name = map.generateFileName("http://h/dir/song.mp3?x=1.wav#t");
		// The extension comes from the path, so ".wav" in the query and the fragment are ignored,
		// and the same url always yields the same name.
		assertTrue(name, name.endsWith(".mp3"));
		assertEquals(name, map.generateFileName("http://h/dir/song.mp3?x=1.wav#t"));
		assertNotEquals(name, map.generateFileName("http://h/other/song.mp3"));
		// An item with no file name set has no local path and does not count as cached.
		assertEquals("", map.getLocalPath("http://h/dir/song.mp3"));
		assertFalse(map.isCached("http://h/dir/song.mp3"));

		map.setFileName("http://h/dir/song.mp3", name);
		assertTrue(map.isCached("http://h/dir/song.mp3"));
		assertEquals(new File(map.getDirectory(), name).getPath(), map.getLocalPath("http://h/dir/song.mp3"));
	}

	@Test
	public void mergeAddsTheOtherItemsAndTheirsWin() {
		AudioCacheMap map = map(10);
		map.setState("both", 1, CacheItem.Status.QUEUED);
		map.setPinned("mine", true);
		AudioCacheMap other = map(10);
		other.setState("both", 2, CacheItem.Status.DOWNLOADED);
		other.setPinned("theirs", true);

		// For the shared url, the other map's priority and status replace this map's values, and
		// items found in only one map are kept.
		map.merge(other);
		assertEquals(2, map.getItem("both").priority);
		assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("both").status);
		assertTrue(map.getItem("mine").pinned);
		assertTrue(map.getItem("theirs").pinned);
	}

	@Test
	public void dropsTheOldestUnpinnedItemOfTheLowestPriority() throws IOException {
		// Limit 3: pinned, high and low fill the map, so adding new makes four and evicts low, the
		// unpinned item with the lowest priority. Its file is deleted and the callback reports
		// true.
		AudioCacheMap map = map(3);
		map.setPinned("pinned", true);
		map.setPriority("high", 5);
		map.setFileName("low", "low.mp3");
		File file = new File(map.getLocalPath("low"));
		file.getParentFile().mkdirs();
		file.createNewFile();
		map.setPriority("new", 5);
		assertFalse(map.contains("low"));
		assertFalse(file.exists());
		assertEquals(List.of("deleted low true"), events);

		// Adding newer evicts high, the older of the two unpinned items at priority 5; high has no
		// file, so no callback fires.
		map.setPriority("newer", 5);
		assertFalse("oldest first among equal priorities", map.contains("high"));
		assertEquals("an item with no file is dropped silently", 1, events.size());

		AudioCacheMap pinned = map(1);
		pinned.setPinned("a", true);
		pinned.setPinned("b", true);
		// Pinned items are never evicted, even when that leaves the map over its limit of 1.
		assertTrue(pinned.contains("a") && pinned.contains("b"));
	}
}
