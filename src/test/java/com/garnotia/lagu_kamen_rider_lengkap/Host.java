/*
 * Captures the local broadcasts that the code under test sends and starts the services it asks
 * for, so tests can check results without a real device. The constructor must run before anything
 * broadcasts, since only intents sent after the receiver is registered land in the received list.
 * Both await and runStarted go through poll, which idles the main looper so that posted broadcasts
 * and queued work get delivered, then checks again until a match turns up or ten seconds pass.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Plays Android's part for the tests: records the local broadcasts of the given actions, waits
 * for them while the main looper runs, and starts the services that the code asked for.
 */
final class Host {
	/**
	 * Prefix of the cache service's action names; cacheAction builds a full action from it.
	 */
	static final String CACHE = "com.example.lagu_kamen_rider_lengkap.AudioCache.";
	/**
	 * Prefix for extra keys, kept beside CACHE for tests that build cache intents.
	 */
	static final String EXTRA = "com.example.lagu_kamen_rider_lengkap.extra.";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds broadcasts in the order they arrived; await removes each one it returns, so a second
	 * await for the same action needs a second broadcast.
	 */
	private final List<Intent> received = new ArrayList<>();

	Host(String... actions) {
		// a fresh process: no receiver of an earlier test's services is left
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(action);
		}
		// The receiver stays registered as long as this Host lives, and LocalBroadcastManager
		// hands it intents from the main looper, which is why poll idles that looper.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/**
	 * Runs the main looper until found gives a value; fails after ten seconds.
	 */
	private static <T> T poll(Supplier<T> found, Supplier<String> failure) throws InterruptedException {
		// Each pass idles the looper, checks, then sleeps 5 ms, until 10000 ms after the start.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = found.get();
			if (value != null) {
				return value;
			}
		}
		// fail throws an AssertionError, so the return below is never reached.
		fail(failure.get());
		return null;
	}

	/**
	 * Takes the first broadcast of the action not yet taken.
	 */
	Intent await(String action) throws InterruptedException {
		return poll(() -> {
			for (Intent intent : received) {
				if (action.equals(intent.getAction())) {
					// Returning right after the removal ends the iteration, so the list is not
					// changed while the loop goes on.
					received.remove(intent);
					return intent;
				}
			}
			return null;
		}, () -> "no broadcast " + action + " among " + received);
	}

	/**
	 * Runs the next intent that the code started for this service class, as Android would, once
	 * it is started; intents started for other classes before it are passed over.
	 */
	<T extends Service> T runStarted(Class<T> serviceClass) throws InterruptedException {
		Intent started = poll(() -> {
			// getNextStartedService takes each intent off the queue, so intents for other classes
			// are dropped for good, not kept for a later call.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
					return intent;
				}
			}
			return null;
		}, () -> "no service started for " + serviceClass.getName());
		// Builds a fresh instance with the found intent, then calls onCreate and onStartCommand
		// with flags 0 and start id 1.
		return Robolectric.buildService(serviceClass, started).create().startCommand(0, 1).get();
	}

	/**
	 * Created but not started, so the test can call its methods directly.
	 */
	AudioCacheService createCacheService() {
		return Robolectric.buildService(AudioCacheService.class).create().get();
	}

	/**
	 * For example, cacheAction("x") gives CACHE followed by "action.x".
	 */
	static Intent cacheAction(String action) {
		return new Intent(CACHE + "action." + action);
	}
}
