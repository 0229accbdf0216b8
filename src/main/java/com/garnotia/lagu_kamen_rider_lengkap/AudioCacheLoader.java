/*
 * A service request that turns a saved cache file back into a live map. handle parses the file
 * with AudioCacheMap.read, sizes the map by AudioCacheService.getCacheSize and hands it to
 * AudioCacheService.putCacheMap under the file's name.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

import android.content.Intent;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file FILENAME into a cache map and registers it under that name: LOADED,
 * FILE_NOT_FOUND when there is no such file, ERROR when it can't be read.
 */
public class AudioCacheLoader extends ResultBroadcastingService {
	public AudioCacheLoader() {
		super("AudioCacheLoader", false);
	}

	@Override
	String handle(Intent request, Bundle result) {
		String filename = request.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map;
		try (InputStream in = openFileInput(filename)) {
			// The map comes back with no listeners and untrimmed, so it can hold more items than
			// the cache size until one of its setters runs.
			map = AudioCacheMap.read(in, AudioCacheService.getCacheSize());
		} catch (FileNotFoundException e) {
			return "FILE_NOT_FOUND";
		} catch (IOException e) {
			return "ERROR";
		}
		// Checked only after the read, so a cancel that arrives mid-read still lets the file be
		// parsed but keeps the map from being registered.
		if (cancelled) {
			return "CANCELLED";
		}
		AudioCacheService.putCacheMap(filename, map);
		return "LOADED";
	}
}
