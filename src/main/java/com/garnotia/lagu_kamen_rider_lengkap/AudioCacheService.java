/*
 * Runs as an Android service that keeps one current AudioCacheMap of audio items and serves it
 * through AudioCacheApi, both to bound clients and to start-command actions. Downloading, saving,
 * loading and recording downloads for other cache files are handed to separate services:
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Their results come back
 * as local broadcasts, which four inner receivers turn into item status changes and re-broadcasts
 * on this service's own AudioCache actions. The paths share several pieces of state: the current,
 * saving, loading and queued file names, a set of pending download URLs, and a count of active
 * downloads that keeps the service in the foreground. Update and save timestamps decide whether
 * the map is dirty. A static registry keyed by file name carries maps between this service and the
 * saver and loader: startSaver stores the map before starting the saver, and load results are read
 * back from it.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheApi query or update is passed to the current cacheMap.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Obtained in onCreate. Every broadcast helper and receiver registration uses it, so none of
	 * them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and reused, so the foreground notification and later
	 * progress updates come from the same builder.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Static, so it is shared by every instance and reachable by name from other classes. It is
	 * created on the first put. As a ConcurrentHashMap it tolerates reads and writes from
	 * different threads.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Fixed capacity given to every AudioCacheMap this service creates.
	 */
	static int getCacheSize() {
		return 1024;
	}

	/**
	 * Stores the map under filename, or removes the entry when cacheMap is null. A null or empty
	 * filename is ignored. Until the first call the registry is null, so getCacheMap returns null
	 * for every name.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps != null) {
			if (cacheMap != null) {
				cacheMaps.put(filename, cacheMap);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any put, and for a name never stored or
	 * already removed.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
	}

	/**
	 * Sets a flag in this service's private preferences under "notfound_" followed by the name;
	 * for example, "songs" gives the key "notfound_songs". apply writes it asynchronously, and
	 * nothing here reads it back. A null or empty name writes nothing.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound" + '_' + filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * Starts AudioCacheSaver as a foreground service for the given name. A save already running
	 * under the same name is not started again. savingFilename stays set until the saver's SAVED,
	 * CANCELLED or ERROR broadcast clears it. saveStartTime is taken just before the start, and a
	 * confirmed save copies it into lastSaveTime.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cacheMap == null || filename.equals(savingFilename)) {
			return;
		}
		Context context = this;
		Intent intent = new Intent(context, AudioCacheSaver.class);
		// The saver intent carries only the file name, so the map has to be in the registry under
		// that name before the service starts.
		putCacheMap(filename, cacheMap);
		intent.putExtra("com.example.lagu_kamen_rider_lengkap.extra.FILENAME", filename);
		savingFilename = filename;
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(context, intent);
	}

	/**
	 * Starts AudioCacheLoader for the name unless a load under that same name is already recorded
	 * in loadingFilename. The loader receiver clears loadingFilename on a LOADED result for the
	 * current file, and on CANCELLED, FILE_NOT_FOUND or ERROR for a normal load.
	 */
	final void startLoader(String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (filename.equals(loadingFilename)) {
			return;
		}
		Context context = this;
		Intent intent = new Intent(context, AudioCacheLoader.class);
		intent.putExtra("com.example.lagu_kamen_rider_lengkap.extra.FILENAME", filename);
		loadingFilename = filename;
		context.startService(intent);
		// If this name was waiting in the queue, the queue is emptied now that its load is
		// running.
		if (filename.equals(queuedFilename)) {
			queuedFilename = "";
		}
	}

	/**
	 * Saves the current map under currentFilename only if it was updated after the last confirmed
	 * save. Each place where active downloads drop to zero calls this, and so does onDestroy.
	 */
	private void saveIfDirty() {
		boolean isDirty = isDirty();
		if (isDirty) {
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Each broadcast helper builds a fresh intent with CATEGORY_DEFAULT and sends it through the
	 * local broadcast manager, so it reaches only receivers inside this app.
	 */
	final void broadcastDeleted(String key, String path) {
		android.content.Intent broadcast = new android.content.Intent();
		broadcast.setAction("com.example.lagu_kamen_rider_lengkap.AudioCache.broadcast.DELETED");
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.lagu_kamen_rider_lengkap.extra.FROM_URI", key);
		broadcast.putExtra("com.example.lagu_kamen_rider_lengkap.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sent after a load result was either merged into the current map or made current.
	 */
	final void broadcastLoaded(String filename) {
		android.content.Intent broadcast = new android.content.Intent();
		broadcast.setAction("com.example.lagu_kamen_rider_lengkap.AudioCache.broadcast.LOADED");
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.lagu_kamen_rider_lengkap.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Reports that the download of key finished at path. Receivers in this class send it whether
	 * or not the URL was pending here.
	 */
	final void broadcastDownloaded(String key, String path) {
		android.content.Intent broadcast = new android.content.Intent();
		broadcast.setAction("com.example.lagu_kamen_rider_lengkap.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.lagu_kamen_rider_lengkap.extra.FROM_URI", key);
		broadcast.putExtra("com.example.lagu_kamen_rider_lengkap.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sent by download instead of starting a transfer when the item is cached and its file still
	 * exists.
	 */
	private void broadcastAlreadyInCache(String key, String path) {
		android.content.Intent broadcast = new android.content.Intent();
		broadcast.setAction("com.example.lagu_kamen_rider_lengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.lagu_kamen_rider_lengkap.extra.FROM_URI", key);
		broadcast.putExtra("com.example.lagu_kamen_rider_lengkap.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sent when the saver or the loader reports a cancellation for the name it was working on.
	 */
	final void broadcastCancelled(String filename) {
		android.content.Intent broadcast = new android.content.Intent();
		broadcast.setAction("com.example.lagu_kamen_rider_lengkap.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.lagu_kamen_rider_lengkap.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Carries an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage, which sets
	 * both.
	 */
	final void broadcastError() {
		android.content.Intent broadcast = new android.content.Intent();
		broadcast.setAction("com.example.lagu_kamen_rider_lengkap.AudioCache.broadcast.ERROR");
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.lagu_kamen_rider_lengkap.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Uses the same ERROR action as broadcastError, so listeners get both kinds and can tell them
	 * apart by the ERROR_MESSAGE extra.
	 */
	final void broadcastErrorMessage(String filename, String message) {
		android.content.Intent broadcast = new android.content.Intent();
		broadcast.setAction("com.example.lagu_kamen_rider_lengkap.AudioCache.broadcast.ERROR");
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.lagu_kamen_rider_lengkap.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("com.example.lagu_kamen_rider_lengkap.extra.FILE", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
	 * notification is ongoing, alerts only once and shows no time, so repeated progress updates
	 * replace it quietly. Callers change only the content text and progress before building.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Each call counts one more active download and posts the foreground notification under the
	 * fixed id. The receivers lower the count on terminal results, clamp it at zero, and call
	 * stopForeground only once it reaches zero.
	 */
	private void showForeground(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * The set is created lazily. Being a set, adding a URL that is already present leaves it
	 * unchanged.
	 */
	private void addPendingDownload(String url) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(url);
	}

	/**
	 * False for a null URL, and whenever nothing is pending, because the set is set back to null
	 * each time it empties.
	 */
	final boolean isPending(String url) {
		if (pendingDownloads != null && url != null) {
			boolean contains = pendingDownloads.contains(url);
			return contains;
		}
		return false;
	}

	/**
	 * Both times start at zero, so a new service is clean until a status change, a load or a merge
	 * stamps lastUpdateTime.
	 */
	private boolean isDirty() {
		return lastUpdateTime > lastSaveTime;
	}

	/**
	 * Acts on a saver result only when it names the file currently being saved; results for other
	 * names are ignored. Every outcome clears savingFilename and then starts the queued load, if
	 * one is queued, so that load runs after the save ends.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.lagu_kamen_rider_lengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// lastSaveTime moves only on a confirmed save, to the time the save started, so
					// changes made while it was in flight keep the map dirty. A cancelled or failed
					// save leaves the map dirty, and a later saveIfDirty tries again.
					lastSaveTime = saveStartTime;
					// Forwards the confirmed save under this service's own SAVED action, with the
					// same file name.
					android.content.Intent broadcast = new android.content.Intent();
					broadcast.setAction("com.example.lagu_kamen_rider_lengkap.AudioCache.broadcast.SAVED");
					broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.example.lagu_kamen_rider_lengkap.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					// Cleared before the queued load starts, so startSaver accepts the same name
					// again.
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.example.lagu_kamen_rider_lengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// A cancelled save leaves lastSaveTime unchanged, and clients get this
					// service's CANCELLED broadcast with the file name.
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.example.lagu_kamen_rider_lengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// The generic error broadcast is sent here, so the name of the file that
					// failed to save is not passed on.
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. LOADED with MERGE_AND_DELETE merges another file's map into the
	 * current one under the current name, deletes the source file and flags it as not found. A
	 * plain LOADED result is applied only to the current file. For merge loads, a missing source
	 * is only flagged and errors are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.lagu_kamen_rider_lengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.example.lagu_kamen_rider_lengkap.extra.MERGE_AND_DELETE", false)) {
						boolean finished = false;
						// A merge whose source is the current file is skipped, so the current
						// file's stream is never deleted here.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							// The loaded map is read from the static registry under the source
							// name. If it is absent, nothing is merged and no LOADED broadcast
							// follows.
							AudioCacheMap map = getCacheMap(filename);
							if (map != null) {
								// merge the current entries into the loaded map and make it current
								map.mapListener = mapListener;
								map.statusListener = statusListener;
								// The current map's entries go into the loaded map, which then
								// takes the current name. Example: with "a" current and source
								// "b", the map loaded from "b" gains a's entries and becomes the
								// map for "a".
								if (map != cacheMap && cacheMap != null) {
									map.merge(cacheMap);
								}
								cacheMap = map;
								putCacheMap(currentFilename, cacheMap);
								// getFileStreamPath resolves the name in the app's private files
								// directory. FileDeleteTask removes it and the callback ignores
								// the result.
								File source = getFileStreamPath(filename);
								String sourcePath = source.getAbsolutePath();
								if (source.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleted(boolean result) {
										}
									}).execute(sourcePath);
								}
								// The source is flagged as not found and removed from the
								// registry, leaving only the current name pointing at the merged
								// map.
								markNotFound(AudioCacheService.this, filename);
								putCacheMap(filename, null);
								finished = true;
							}
						}
						if (finished) {
							// Marks the map dirty, so the next saveIfDirty writes the merged
							// entries out.
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						// With loaded set to true, setCurrentFile takes the map registered under
						// this name and merges the in-memory map into it before making it current.
						setCurrentFile(filename, true);
						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}
						// Stamping the update time makes isDirty true, so the next saveIfDirty
						// writes the loaded map back.
						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			} else if ("com.example.lagu_kamen_rider_lengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.example.lagu_kamen_rider_lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.FILENAME");
				// For a merge load, a missing source is only flagged. For a normal load, it ends
				// the load with the generic error.
				if (intent.getBooleanExtra("com.example.lagu_kamen_rider_lengkap.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.example.lagu_kamen_rider_lengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.FILENAME");
				// Errors from merge loads are ignored entirely. Only a failing normal load clears
				// loadingFilename and reports an error.
				if (!intent.getBooleanExtra("com.example.lagu_kamen_rider_lengkap.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of AudioCacheUpdater, which FileDownloaderReceiver starts when a finished
	 * download belongs to a cache file other than the current one. SAVED fires the autoplay intent
	 * if AUTOPLAY is set, and always re-broadcasts the download as finished. CANCELLED and ERROR
	 * only release a pending URL and lower the count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.lagu_kamen_rider_lengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.PATH");
					if (intent.getBooleanExtra("com.example.lagu_kamen_rider_lengkap.extra.AUTOPLAY", false)) {
						PendingIntent player = intent.getParcelableExtra("com.example.lagu_kamen_rider_lengkap.extra.AUTOPLAY_INTENT");
						if (player != null) {
							// send throws CanceledException if the PendingIntent was cancelled.
							// That is ignored and handling continues.
							try {
								player.send();
							} catch (PendingIntent.CanceledException ex) {
								// do nothing
							}
						}
					}
					// Only a URL still pending here lowers the active count. When the count
					// reaches zero, a dirty map is saved and the foreground notification is
					// removed.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						// Clamped at zero, so surplus results cannot leave a negative count for
						// the next download started through download.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfDirty();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.example.lagu_kamen_rider_lengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfDirty();
						stopForeground(true);
					}
				}
			} else if ("com.example.lagu_kamen_rider_lengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfDirty();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. Each carries the cache file name the download was started
	 * under. A result for the current file is always handled; for any other name it is handled
	 * only if the current map already holds the URL. A DOWNLOADED result for another cache file is
	 * also forwarded to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String filename = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.AUDIO_CACHE_FILENAME");
			// The test is null-safe: a missing cache file name counts as not current.
			boolean current = (filename != null && filename.equals(currentFilename));
			if ("com.example.lagu_kamen_rider_lengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// The URL is marked DOWNLOADING and added to the pending set, and clients get
					// a DOWNLOADING broadcast with the target path.
					if (current || cacheMap.contains(url)) {
						String path = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.TO_PATH");
						cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
						addPendingDownload(url);
						android.content.Intent broadcast = new android.content.Intent();
						broadcast.setAction("com.example.lagu_kamen_rider_lengkap.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.example.lagu_kamen_rider_lengkap.extra.FROM_URI", url);
						broadcast.putExtra("com.example.lagu_kamen_rider_lengkap.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			if ("com.example.lagu_kamen_rider_lengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (current || cacheMap.contains(url)) {
						String path = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.TO_PATH");
						// A finished download is pinned and marked DOWNLOADED before the autoplay
						// intent is sent and the result is broadcast.
						cacheMap.setPinned(url, true);
						cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.example.lagu_kamen_rider_lengkap.extra.AUTOPLAY", false)) {
							PendingIntent player = intent.getParcelableExtra("com.example.lagu_kamen_rider_lengkap.extra.AUTOPLAY_INTENT");
							if (player != null) {
								try {
									player.send();
								} catch (PendingIntent.CanceledException ex) {
									// do nothing
								}
							}
						}
						// Decided before the URL leaves the pending set, because once it is
						// removed isPending would return false.
						boolean countDownload = current || isPending(url);
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(url, path);
						if (countDownload) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfDirty();
								stopForeground(true);
							}
						}
					}
					// This also runs when the URL was handled above because the current map holds
					// it, so the other cache file records the download too.
					if (!current) {
						// the download belongs to another cache file: let the updater record it there
						String path = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.TO_PATH");
						// All four values must be non-empty, otherwise nothing is forwarded.
						if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
							Context context2 = AudioCacheService.this;
							Intent intent2 = new Intent("com.example.lagu_kamen_rider_lengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, context2.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copies every downloader extra, including AUTOPLAY and its
								// PendingIntent, then sets the file name, KEY and PATH that the
								// updater and its result broadcast use.
								intent2.putExtras(intent.getExtras());
							}
							intent2.putExtra("com.example.lagu_kamen_rider_lengkap.extra.AUDIO_CACHE_FILENAME", filename);
							intent2.putExtra("com.example.lagu_kamen_rider_lengkap.extra.KEY", url);
							intent2.putExtra("com.example.lagu_kamen_rider_lengkap.extra.PATH", path);
							ContextCompat.startForegroundService(context2, intent2);
						}
					}
				}
			}
			if ("com.example.lagu_kamen_rider_lengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (current || cacheMap.contains(url)) {
						// Missing byte counts default to 0. The notification shows only the last
						// path segment, split at the last '/', or at the last '\\' if there is
						// none. For example, "/data/cache/abc.mp3" gives "abc.mp3"; a path with
						// neither separator is shown whole.
						long downloadedSize = intent.getLongExtra("com.example.lagu_kamen_rider_lengkap.extra.PROGRESS_BYTES", 0);
						long totalSize = intent.getLongExtra("com.example.lagu_kamen_rider_lengkap.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.TO_PATH");
						String toFilename = "";
						if (toPath != null) {
							toFilename = toPath;
							int lastSlash = toFilename.lastIndexOf('/');
							if (lastSlash < 0) {
								lastSlash = toFilename.lastIndexOf('\\');
							}
							if (lastSlash >= 0) {
								lastSlash++;
								toFilename = toFilename.substring(lastSlash);
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(toFilename)
								.setProgress((int) totalSize, (int) downloadedSize, false)
								.build();
						// Posted under the foreground notification's id, so it updates that
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.example.lagu_kamen_rider_lengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (current || cacheMap.contains(url)) {
						// After setting the status, CANCELLED and ERROR count down under the same
						// current-or-pending rule as DOWNLOADED. Here the check runs before the
						// URL leaves the set.
						cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
						if (current || isPending(url)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(url);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfDirty();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.example.lagu_kamen_rider_lengkap.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (current || cacheMap.contains(url)) {
						cacheMap.setStatus(url, CacheItem.Status.ERROR);
						// A non-empty downloader message is sent in the FILE extra of the ERROR
						// broadcast; otherwise the generic error with an empty FILE goes out.
						String errorMessage = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							android.content.Intent broadcast = new android.content.Intent();
							broadcast.setAction("com.example.lagu_kamen_rider_lengkap.AudioCache.broadcast.ERROR");
							broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.example.lagu_kamen_rider_lengkap.extra.FILE", errorMessage);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							broadcastError();
						}
						if (current || isPending(url)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(url);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfDirty();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * currentFilename names the cache file the in-memory map belongs to, and every download
	 * carries it so results can be matched. savingFilename and loadingFilename name the save or
	 * load in progress, or are empty when there is none; both start as null until onCreate
	 * registers their receivers. queuedFilename holds a load to start once the running save ends.
	 */
	String currentFilename = "";
	private String savingFilename;
	private String loadingFilename;
	private String queuedFilename = "";

	/**
	 * Created and registered in onCreate, then unregistered and set to null in onDestroy. The null
	 * checks make each registration happen once per creation.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * With no map registered for the name, a new empty map is made current, registered and filled
	 * by a load. With a registered map, it takes this service's listeners and becomes current;
	 * only when loaded is true are the previous map's entries merged into it first. Example:
	 * setCurrentFile("a", false) with nothing registered starts the loader. The later LOADED
	 * result for "a" calls setCurrentFile("a", true), which merges into the registered map.
	 */
	final void setCurrentFile(String filename, boolean loaded) {
		AudioCacheMap cacheMap = getCacheMap(filename);
		if (cacheMap == null) {
			this.cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), mapListener);
			this.cacheMap.statusListener = statusListener;
			putCacheMap(filename, this.cacheMap);
			startLoader(filename);
		} else {
			cacheMap.mapListener = mapListener;
			cacheMap.statusListener = statusListener;
			if (loaded && this.cacheMap != null && cacheMap != this.cacheMap) {
				cacheMap.merge(this.cacheMap);
			}
			this.cacheMap = cacheMap;
		}
		currentFilename = filename;
	}

	/**
	 * Turns the map's delete results into broadcasts: DELETED on success, or an error message
	 * naming the path on failure.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public void onDeleteResult(String url, String path, boolean result) {
			if (result) {
				broadcastDeleted(url, path);
			} else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Declared after mapListener because field initializers run in textual order; placed earlier,
	 * the map would get a null listener.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), mapListener);

	/**
	 * activeDownloads counts downloads started through download that have not ended.
	 * pendingDownloads holds URLs waiting for a result and is null when empty. The three times are
	 * wall-clock milliseconds compared by isDirty and set by a confirmed save.
	 */
	private int activeDownloads;
	private Set<String> pendingDownloads;
	private long lastSaveTime;
	private long saveStartTime;
	private long lastUpdateTime;

	/**
	 * Every item status change stamps lastUpdateTime, which makes the map dirty. It then
	 * broadcasts the status name with the URL in the FILE extra and passes the change on to
	 * listener when one is set.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String url, CacheItem.Status status) {
			lastUpdateTime = System.currentTimeMillis();
			android.content.Intent broadcast = new android.content.Intent();
			broadcast.setAction("com.example.lagu_kamen_rider_lengkap.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.example.lagu_kamen_rider_lengkap.extra.STATUS", status.name());
			broadcast.putExtra("com.example.lagu_kamen_rider_lengkap.extra.FILE", url);
			broadcastManager.sendBroadcast(broadcast);
			if (listener != null) {
				listener.onStatusChanged(url, status);
			}
		}
	};

	private AudioCacheApi.StatusListener listener;

	/**
	 * The getters fall back to empty results while cacheMap is null, which is the case after
	 * onDestroy.
	 */
	@Override
	public final String getCacheDirectory() {
		return cacheMap != null ? cacheMap.getDirectory() : "";
	}

	@Override
	public final CacheItem getItem(String url) {
		return cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty();
	}

	@Override
	public final String getFileName(String url) {
		return cacheMap != null ? cacheMap.getFileName(url) : "";
	}

	@Override
	public final boolean hasItem(String url) {
		return cacheMap != null && cacheMap.contains(url);
	}

	@Override
	public final boolean isCached(String url) {
		return cacheMap != null && cacheMap.isCached(url);
	}

	@Override
	public final String getLocalPath(String url) {
		return cacheMap != null ? cacheMap.getLocalPath(url) : "";
	}

	/**
	 * The setters do nothing while cacheMap is null.
	 */
	@Override
	public final void setItemPinned(String url, boolean pinned) {
		if (cacheMap != null) {
			cacheMap.setPinned(url, pinned);
		}
	}

	@Override
	public final void setItemState(String url, int priority, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setState(url, priority, status);
		}
	}

	@Override
	public final void setItemStatus(String url, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(url, status);
		}
	}

	@Override
	public final void setItemPriority(String url, int priority) {
		if (cacheMap != null) {
			cacheMap.setPriority(url, priority);
		}
	}

	/**
	 * Same as download with no overwrite, no autoplay and no player intent.
	 */
	@Override
	public final boolean enqueue(String url) {
		return download(url, false, false, null);
	}

	/**
	 * Returns true if the URL is already pending, is cached with an existing file (marked READY
	 * and announced as already in cache), or a download was started. Returns false for a null map,
	 * an empty URL, or when offline. Starting a download shows the foreground notification, marks
	 * the item QUEUED and gives it a generated file name in the cache directory. It then starts
	 * FileDownloader with the current cache file name.
	 */
	@Override
	public final boolean download(String url, boolean overwrite, boolean autoplay, final PendingIntent player) {
		if (isPending(url)) {
			return true;
		}
		if (cacheMap != null && url != null && url.length() > 0) {
			if (!overwrite && cacheMap.isCached(url)) {
				String path = cacheMap.getLocalPath(url);
				// A cached entry whose file is gone falls through and is downloaded again.
				if (new File(path).exists()) {
					cacheMap.setStatus(url, CacheItem.Status.READY);
					broadcastAlreadyInCache(url, path);
					return true;
				}
			}
			boolean online = ConnectivityChecker.isOnline();
			if (online) {
				// Only a download that is started is counted, as only its result counts it down.
				Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
				showForeground(notification);
				cacheMap.setStatus(url, CacheItem.Status.QUEUED);
				File dir = new File(cacheMap.getDirectory());
				// Creates the cache directory and any missing parents; it may already exist.
				dir.mkdirs();
				String filename = cacheMap.generateFileName(url);
				cacheMap.setFileName(url, filename);

				Context context = this;
				Intent intent = new Intent(context, FileDownloader.class);
				intent.putExtra("com.example.lagu_kamen_rider_lengkap.extra.FROM_URI", url);
				intent.putExtra("com.example.lagu_kamen_rider_lengkap.extra.TO_PATH", cacheMap.getLocalPath(url));
				intent.putExtra("com.example.lagu_kamen_rider_lengkap.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.example.lagu_kamen_rider_lengkap.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.example.lagu_kamen_rider_lengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);
				long now = System.currentTimeMillis();
				intent.putExtra("com.example.lagu_kamen_rider_lengkap.extra.TIMESTAMP", now);
				if (player != null) {
					intent.putExtra("com.example.lagu_kamen_rider_lengkap.extra.AUTOPLAY_INTENT", player);
				}
				// The downloader replaces an existing file only when overwrite is set. Responses of
				// type text/html are listed as unacceptable.
				intent.putExtra("com.example.lagu_kamen_rider_lengkap.extra.OVERWRITE", overwrite);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.example.lagu_kamen_rider_lengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				context.startService(intent);
				// Added to the pending set after the service starts. From then on, the isPending
				// check at the top returns true for this URL without starting a second download.
				addPendingDownload(url);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false without a map, for an empty URL, when offline, or when the URL is not cached.
	 * Otherwise it returns true before deletion completes. An existing file goes to
	 * FileDeleteTask; its callback unpins the item, resets it to READY and broadcasts DELETED, or
	 * reports an error. A missing file is unpinned and reset at once, without a broadcast.
	 */
	@Override
	public final boolean delete(String url) {
		boolean hasDelete = cacheMap != null;
		if (!hasDelete) return false;
		boolean hasUrl = url != null && url.length() > 0;
		if (!hasUrl) return false;
		boolean online = ConnectivityChecker.isOnline();
		if (!online) return false;
		boolean isCached = cacheMap.isCached(url);
		if (isCached) {
			final String path = cacheMap.getLocalPath(url);
			boolean hasPath = path != null && path.length() > 0;
			if (hasPath) {
				File file = new File(path);
				if (file.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleted(boolean result) {
							if (result) {
								cacheMap.setPinned(url, false);
								cacheMap.setStatus(url, CacheItem.Status.READY);
								broadcastDeleted(url, path);
							} else {
								broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					cacheMap.setPinned(url, false);
					cacheMap.setStatus(url, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Saves the current map under the given name, which may differ from currentFilename. A null or
	 * empty name does nothing.
	 */
	final void save(String filename) {
		startSaver(filename, cacheMap);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get this service instance through LocalBinder.
		IBinder binder = new LocalBinder<AudioCacheService>(AudioCacheService.this);
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Get the notification manager:
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. This low-importance channel has no
		// badge, lights or vibration and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a null map or the shared EMPTY map with a fresh one before the listener is
		// attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), mapListener);
		}
		// statusListener is initialized after cacheMap in field order, so it is attached here
		// rather than in the field initializer.
		cacheMap.statusListener = statusListener;
		// Register for file download broadcasts:
		if (downloaderReceiver == null) {
			android.content.IntentFilter filter = new android.content.IntentFilter("com.example.lagu_kamen_rider_lengkap.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.lagu_kamen_rider_lengkap.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.lagu_kamen_rider_lengkap.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.lagu_kamen_rider_lengkap.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.lagu_kamen_rider_lengkap.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		// Register for file save broadcasts:
		if (saverReceiver == null) {
			android.content.IntentFilter filter = new android.content.IntentFilter("com.example.lagu_kamen_rider_lengkap.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.lagu_kamen_rider_lengkap.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.lagu_kamen_rider_lengkap.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// savingFilename starts as null. Registering the receiver sets it to empty, and
				// onDestroy resets it.
				savingFilename = "";
			}
		}
		// Register for file load broadcasts:
		if (loaderReceiver == null) {
			android.content.IntentFilter filter = new android.content.IntentFilter("com.example.lagu_kamen_rider_lengkap.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.lagu_kamen_rider_lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.lagu_kamen_rider_lengkap.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.lagu_kamen_rider_lengkap.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		// Register for file update broadcasts:
		if (updaterReceiver == null) {
			android.content.IntentFilter filter = new android.content.IntentFilter("com.example.lagu_kamen_rider_lengkap.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.lagu_kamen_rider_lengkap.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.lagu_kamen_rider_lengkap.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first. A dirty map is then saved, the listeners are detached
		// and the map is dropped, so the API methods return empty results from then on.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfDirty();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.mapListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when
	 * no name is given, and SAVE_CACHE with ONLY_IF_CHANGED saves only a dirty map. DOWNLOAD and
	 * DELETE pass FROM_URI on to download and delete. START and SET_ITEM only start the service.
	 * START_NOT_STICKY keeps the system from recreating the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.example.lagu_kamen_rider_lengkap.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.example.lagu_kamen_rider_lengkap.AudioCache.action.SAVE_CACHE")) {
			// Perform save action
			String filename = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.FILENAME");
			// With no name and no current file, the name stays null or empty, and save or
			// startLoader returns without doing anything.
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			boolean ifChanged = intent.getBooleanExtra("com.example.lagu_kamen_rider_lengkap.extra.ONLY_IF_CHANGED", false);
			if (!ifChanged || isDirty()) {
				save(filename);
			}
		} else if (action.equals("com.example.lagu_kamen_rider_lengkap.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			startLoader(filename);
		} else if (action.equals("com.example.lagu_kamen_rider_lengkap.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.example.lagu_kamen_rider_lengkap.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.lagu_kamen_rider_lengkap.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.lagu_kamen_rider_lengkap.extra.AUTOPLAY", false);
			PendingIntent player = intent.getParcelableExtra("com.example.lagu_kamen_rider_lengkap.extra.AUTOPLAY_INTENT");
			download(from, overwrite, autoplay, player);
		} else if (action.equals("com.example.lagu_kamen_rider_lengkap.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.example.lagu_kamen_rider_lengkap.extra.FROM_URI");
			delete(url);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes the system call onRebind when clients bind again later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
}
