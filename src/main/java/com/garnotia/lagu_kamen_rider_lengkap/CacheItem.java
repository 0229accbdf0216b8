/*
 * A plain mutable record that AudioCacheMap creates, changes under its own lock and serialises;
 * only url is fixed.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

/**
 * One item of the audio cache: the url it is fetched from, the name of its file in the cache
 * directory ("" until one is set), whether it is pinned, its priority and its status.
 */
public class CacheItem {
	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public final String url;
	public String fileName = "";
	public boolean pinned;
	public int priority;
	public Status status = Status.READY;

	/**
	 * Package-private, so outside the package items come from AudioCacheMap or empty().
	 */
	CacheItem(String url) {
		this.url = url;
	}

	/**
	 * A fresh item of no url, for lookups that find nothing.
	 */
	public static CacheItem empty() {
		// Returns a new object on each call, so changing it never affects a map.
		return new CacheItem("");
	}
}
