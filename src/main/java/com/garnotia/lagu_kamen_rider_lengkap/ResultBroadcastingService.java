/*
 * Runs each queued request through the subclass's handle on the IntentService worker thread and
 * reports it with send. The request field is shared by that thread and onDestroy, which runs on
 * the main thread, and both touch it only under the service's monitor. Whichever of the two takes
 * the request first sends its broadcast, and the other sends nothing for it.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The base of the audio cache's helper services. Each request ends in one local broadcast of its
 * result, "com.example.lagu_kamen_rider_lengkap." + name + ".broadcast." + result, carrying the
 * request's extras; a request that the service is destroyed before finishing ends in CANCELLED.
 * Those that AudioCacheService starts in the foreground go there at once, on its "audio_cache"
 * channel.
 */
abstract class ResultBroadcastingService extends IntentService {
	static final String EXTRA = "com.example.lagu_kamen_rider_lengkap.extra.";
	private static final int FOREGROUND_NOTIFICATION_ID = 2;

	private final String prefix;
	private final boolean foreground;
	private LocalBroadcastManager broadcastManager;
	private Intent request;
	/**
	 * Set before onDestroy takes any pending request; volatile so that a write on the main thread
	 * is visible to the worker thread without a lock.
	 */
	volatile boolean cancelled;

	ResultBroadcastingService(String name, boolean foreground) {
		super(name);
		prefix = "com.example.lagu_kamen_rider_lengkap." + name + ".broadcast.";
		this.foreground = foreground;
	}

	/**
	 * Does the request's work and returns the name of its result, with the result's own extras
	 * put in result.
	 */
	abstract String handle(Intent request, Bundle result);

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (foreground) {
			startForeground(FOREGROUND_NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.build());
		}
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		// Recorded before the work starts so that an onDestroy during handle finds the request and
		// can cancel it.
		synchronized (this) {
			request = intent;
		}
		Bundle result = new Bundle();
		String name = handle(intent, result);
		synchronized (this) {
			// A changed or null request means onDestroy has already taken this one and broadcast
			// CANCELLED, so returning here prevents a second result for it.
			if (request != intent) {
				return;
			}
			request = null;
		}
		send(intent, name, result);
	}

	final void send(Intent request, String result, Bundle extras) {
		Intent broadcast = new Intent(prefix + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras go in first, so a result extra with the same key replaces the
		// request's value.
		broadcast.putExtras(request);
		if (extras != null) {
			broadcast.putExtras(extras);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		Intent intent;
		// Taking and clearing the request in one locked step gives it to only one sender, even if
		// the worker finishes at the same moment.
		synchronized (this) {
			intent = request;
			request = null;
		}
		if (intent != null) {
			send(intent, "CANCELLED", null);
		}
		super.onDestroy();
	}
}
