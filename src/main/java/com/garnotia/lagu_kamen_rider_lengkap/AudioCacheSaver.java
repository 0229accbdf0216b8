/*
 * Handles a save request: it looks up the map that AudioCacheService holds for FILENAME and writes
 * it with AudioCacheMap.write into the app-private file of that name.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name: SAVED, or ERROR
 * when no map is registered or the write fails.
 */
public class AudioCacheSaver extends ResultBroadcastingService {
	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	String handle(Intent request, Bundle result) {
		String filename = request.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (map == null) {
			return "ERROR";
		}
		// MODE_PRIVATE replaces any earlier content, and try-with-resources closes the stream even
		// when the write throws.
		try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			map.write(out);
			return "SAVED";
		} catch (IOException e) {
			return "ERROR";
		}
	}
}
