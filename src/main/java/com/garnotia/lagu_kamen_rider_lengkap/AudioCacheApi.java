/*
 * Declares the operations a bound client calls on the audio cache, each keyed by the item's url,
 * and a listener that hears of status changes.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

import android.app.PendingIntent;

/**
 * What a bound client can do with the audio cache.
 */
public interface AudioCacheApi {
	/**
	 * Receives the url and the item's new status; AudioCacheMap calls it only when the status
	 * actually differs from the old one.
	 */
	interface StatusListener {
		void onStatusChanged(String url, CacheItem.Status status);
	}

	String getCacheDirectory();

	CacheItem getItem(String url);

	String getFileName(String url);

	boolean hasItem(String url);

	boolean isCached(String url);

	String getLocalPath(String url);

	void setItemPinned(String url, boolean pinned);

	void setItemState(String url, int priority, CacheItem.Status status);

	void setItemStatus(String url, CacheItem.Status status);

	void setItemPriority(String url, int priority);

	boolean enqueue(String url);

	boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent player);

	boolean delete(String url);
}
