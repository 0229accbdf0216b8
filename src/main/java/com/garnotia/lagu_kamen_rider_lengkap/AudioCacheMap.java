/*
 * Holds the per-url state of cached audio in insertion order and keeps it within a size bound.
 * Every setter goes through item(), which appends a missing entry, and then trim(), which evicts
 * entries and deletes their files. All access to the items is synchronized on the map, and merge
 * also locks the other map. write and read turn the map into and out of a JSON array, and the
 * playlist store reuses readText.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file, by url, oldest first. Their files lie in one folder under
 * java.io.tmpdir, which on Android is the app's cache directory. Past maxSize items the unpinned
 * item of the lowest priority, oldest first, is dropped and its file deleted.
 */
public class AudioCacheMap {
	public interface MapListener {
		void onDeleteResult(String url, String path, boolean result);
	}

	/**
	 * Shared map of size zero with no listener: any unpinned item added to it is evicted again
	 * before the setter returns.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private final int maxSize;
	/**
	 * LinkedHashMap keeps first-insertion order and does not move a url that is put again, so
	 * "oldest" means first added.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	/**
	 * Told of each file that trim tries to delete, and whether the file is gone afterwards;
	 * package-visible so the owner can set it after construction.
	 */
	MapListener mapListener;
	/**
	 * Called under this map's lock on the caller's thread, from setStatus only.
	 */
	AudioCacheApi.StatusListener statusListener;

	public AudioCacheMap(int maxSize, MapListener mapListener) {
		this.maxSize = maxSize;
		this.mapListener = mapListener;
	}

	public synchronized boolean contains(String url) {
		return items.containsKey(url);
	}

	/**
	 * Returns CacheItem.empty() for a url that the map doesn't hold.
	 */
	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(String url) {
		// A url the map lacks gets the empty item, whose name is "", so the result is false.
		return getFileName(url).length() > 0;
	}

	public synchronized String getFileName(String url) {
		return getItem(url).fileName;
	}

	public synchronized void setFileName(String url, String fileName) {
		// Creates the item if it is missing; the name is stored as given and is later resolved
		// against getDirectory.
		item(url).fileName = fileName;
		trim();
	}

	/**
	 * A name of the url's own that keeps the extension of its last path segment.
	 */
	public String generateFileName(String url) {
		String path = url.split("[?#]", 2)[0];
		String segment = path.substring(path.lastIndexOf('/') + 1);
		int dot = segment.lastIndexOf('.');
		return UUID.nameUUIDFromBytes(url.getBytes(UTF_8)) + (dot >= 0 ? segment.substring(dot) : "");
	}

	public synchronized String getLocalPath(String url) {
		String fileName = getFileName(url);
		// Returns an empty string rather than null when the item has no file, so callers test the
		// length.
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
	}

	public String getDirectory() {
		// Computed from java.io.tmpdir on each call; the folder is not created here.
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * Adds a missing item; statusListener hears of every change of status. Each setter drops
	 * items past maxSize once its value is set.
	 */
	public synchronized void setStatus(String url, CacheItem.Status status) {
		CacheItem item = item(url);
		// Setting the current status again is silent, and the listener runs while this map's
		// monitor is held.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(url, status);
			}
		}
		trim();
	}

	public synchronized void setPinned(String url, boolean pinned) {
		item(url).pinned = pinned;
		trim();
	}

	public synchronized void setPriority(String url, int priority) {
		item(url).priority = priority;
		trim();
	}

	public synchronized void setState(String url, int priority, CacheItem.Status status) {
		// Each call trims, so trim runs twice; the priority is already in place when the status
		// change notifies.
		setPriority(url, priority);
		setStatus(url, status);
	}

	/**
	 * Adds the other map's items to this one; on the same url the other's item wins.
	 */
	public synchronized void merge(AudioCacheMap other) {
		synchronized (other) {
			// putAll keeps this map's position for urls it already has and appends new urls in the
			// other's order. The other's CacheItem objects are stored as the same references.
			items.putAll(other.items);
		}
		// Trimmed once after the whole merge, so eviction chooses among the combined items.
		trim();
	}

	/**
	 * The caller must hold the lock. A new item starts with an empty file name, unpinned, at
	 * priority 0 and READY, and is appended as the newest.
	 */
	private CacheItem item(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem(url);
			items.put(url, item);
		}
		return item;
	}

	private void trim() {
		// Each pass removes one victim. The strict < keeps the first unpinned item of the lowest
		// priority in iteration order: with maxSize 2 and items A(1), B(0), C(0), B is dropped. If
		// every item is pinned, the loop returns and the map stays over size.
		while (items.size() > maxSize) {
			CacheItem victim = null;
			for (CacheItem item : items.values()) {
				if (!item.pinned && (victim == null || item.priority < victim.priority)) {
					victim = item;
				}
			}
			if (victim == null) {
				return;
			}
			// The path is taken before removal because getLocalPath looks the item up in the map.
			String path = getLocalPath(victim.url);
			items.remove(victim.url);
			if (path.length() > 0) {
				File file = new File(path);
				// A file that is already missing counts as success. An item with no file name is
				// removed with no file operation and no callback.
				boolean result = file.delete() || !file.exists();
				if (mapListener != null) {
					mapListener.onDeleteResult(victim.url, path, result);
				}
			}
		}
	}

	/**
	 * The file form: a JSON array of the items, oldest first.
	 */
	public synchronized void write(OutputStream out) throws IOException {
		try {
			JSONArray array = new JSONArray();
			for (CacheItem item : items.values()) {
				// Each item becomes an object with url, fileName, pinned, priority and the status
				// enum's name.
				array.put(new JSONObject()
						.put("url", item.url)
						.put("fileName", item.fileName)
						.put("pinned", item.pinned)
						.put("priority", item.priority)
						.put("status", item.status.name()));
			}
			// Writes the whole text as UTF-8 in one call; the stream is left open for the caller.
			out.write(array.toString().getBytes(UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Reads what write wrote into a map of the given size, with no listeners.
	 */
	public static AudioCacheMap read(InputStream in, int maxSize) throws IOException {
		// Items go straight into the map, bypassing item() and trim(), so a file with more entries
		// than maxSize is kept whole until the next setter.
		AudioCacheMap map = new AudioCacheMap(maxSize, null);
		try {
			// A missing key or a wrong type in any entry fails the whole read; no partial map is
			// returned.
			JSONArray array = new JSONArray(readText(in));
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				CacheItem item = new CacheItem(object.getString("url"));
				item.fileName = object.getString("fileName");
				item.pinned = object.getBoolean("pinned");
				item.priority = object.getInt("priority");
				// valueOf throws IllegalArgumentException for an unknown status name, which is
				// reported as IOException below, like malformed JSON.
				item.status = CacheItem.Status.valueOf(object.getString("status"));
				map.items.put(item.url, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}

	/**
	 * The whole stream as UTF-8 text.
	 */
	static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads until the end of the stream and does not close it.
		for (int n; (n = in.read(buffer)) != -1; ) {
			bytes.write(buffer, 0, n);
		}
		return new String(bytes.toByteArray(), UTF_8);
	}
}
