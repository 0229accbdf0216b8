/*
 * Updates a cache map that may not be loaded. It uses the live registered map if there is one,
 * else parses the saved file, else starts empty. It then marks the entry and writes the whole map
 * back to the file.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download made for a cache file that is not the current one: KEY becomes downloaded
 * at PATH, pinned, in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in that
 * file, else a new one), and the file is written: SAVED, or ERROR.
 */
public class AudioCacheUpdater extends ResultBroadcastingService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	String handle(Intent request, Bundle result) {
		String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra(EXTRA + "KEY");
		String path = request.getStringExtra(EXTRA + "PATH");
		try {
			// A registered map is changed in place, so its listeners hear the status change and
			// any evictions. A map read or created here has no listeners and is not registered.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try (InputStream in = openFileInput(filename)) {
					map = AudioCacheMap.read(in, AudioCacheService.getCacheSize());
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
				}
			}
			// Only the last name of PATH is kept, so getLocalPath finds the download only if it
			// lies directly in the cache directory.
			map.setFileName(key, new File(path).getName());
			map.setPinned(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			// Written even when the map is the registered one, so the file matches memory right
			// after this request.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.write(out);
			}
			return "SAVED";
		} catch (IOException e) {
			return "ERROR";
		}
	}
}
