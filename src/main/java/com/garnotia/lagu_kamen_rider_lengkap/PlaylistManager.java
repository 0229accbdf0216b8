/*
 * Turns queued LOAD, EXPAND and SAVE intents into changes of the static currentPlaylist and into
 * local broadcasts. LOAD goes through loadPlaylist and a PlaylistStore. EXPAND builds a
 * PlaylistExpander from four string-array resources around the current playlist and may then call
 * savePlaylist. SAVE writes currentPlaylist out through another store. broadcastError sends
 * whatever status was set last, so each path sets its status before broadcasting, and a CANCEL
 * takes effect in onStartCommand by flagging the instance and whichever store or expander the
 * fields hold.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand, save and cancel requests for the current playlist. IntentService handles them
 * one at a time on a worker thread. Each status change is also written to shared preferences, so
 * the static isExpanding, isLoadingOrExpanding and isSavingOrExpanding checks can read it from
 * any context. Results go out as local broadcasts.
 */
public class PlaylistManager extends IntentService {
    /**
     * Action and broadcast names all begin with PACKAGE_PREFIX, which getPackagePrefix exposes to
     * receivers.
     */
    static final String ACTION_CANCEL =
            "com.garnotia.lagu_kamen_rider_lengkap.Audioplayer_1624641420_48094cb07d.PlaylistManager.action.CANCEL";

    static final String ACTION_EXPAND =
            "com.garnotia.lagu_kamen_rider_lengkap.Audioplayer_1624641420_48094cb07d.PlaylistManager.action.EXPAND";

    static final String ACTION_LOAD =
            "com.garnotia.lagu_kamen_rider_lengkap.Audioplayer_1624641420_48094cb07d.PlaylistManager.action.LOAD";

    static final String ACTION_SAVE =
            "com.garnotia.lagu_kamen_rider_lengkap.Audioplayer_1624641420_48094cb07d.PlaylistManager.action.SAVE";

    /**
     * Every broadcast carries CATEGORY_DEFAULT, and an IntentFilter matches only if it lists every
     * category of the intent, so receivers must add that category to their filters.
     */
    static final String BROADCAST_ERROR =
            "com.garnotia.lagu_kamen_rider_lengkap.Audioplayer_1624641420_48094cb07d.PlaylistManager.broadcast.ERROR";

    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.garnotia.lagu_kamen_rider_lengkap.Audioplayer_1624641420_48094cb07d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_LOADED =
            "com.garnotia.lagu_kamen_rider_lengkap.Audioplayer_1624641420_48094cb07d.PlaylistManager.broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.garnotia.lagu_kamen_rider_lengkap.Audioplayer_1624641420_48094cb07d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_SAVED =
            "com.garnotia.lagu_kamen_rider_lengkap.Audioplayer_1624641420_48094cb07d.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a shorter prefix than actions and broadcasts, so they do not start with
     * PACKAGE_PREFIX.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.garnotia.lagu_kamen_rider_lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_FILENAME =
            "com.garnotia.lagu_kamen_rider_lengkap.PlaylistManager.extra.FILENAME";

    static final String EXTRA_FILES_RES_ID =
            "com.garnotia.lagu_kamen_rider_lengkap.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.garnotia.lagu_kamen_rider_lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID =
            "com.garnotia.lagu_kamen_rider_lengkap.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Honoured only for EXPAND, and only when FILENAME is not an empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.garnotia.lagu_kamen_rider_lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries a LoadStatus name that receivers read back with LoadStatus.valueOf.
     */
    static final String EXTRA_STATUS =
            "com.garnotia.lagu_kamen_rider_lengkap.PlaylistManager.extra.STATUS";

    static final String EXTRA_TITLES_RES_ID =
            "com.garnotia.lagu_kamen_rider_lengkap.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.garnotia.lagu_kamen_rider_lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String PACKAGE_PREFIX =
            "com.garnotia.lagu_kamen_rider_lengkap.Audioplayer_1624641420_48094cb07d.PlaylistManager.";

    private static final String PREFERENCE_FILE_KEY =
            "com.garnotia.lagu_kamen_rider_lengkap.Audioplayer_1624641420_48094cb07d.PlaylistManager";

    /**
     * The single key under which setStatus stores the status name in the PREFERENCE_FILE_KEY file.
     */
    private static final String PREFERENCE_STATUS_KEY = "STATUS";

    /**
     * Static, so it is shared across service instances and outlives this service within the
     * process.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate, which Android runs before any start command, so every broadcast in
     * onHandleIntent has a manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread, so
     * it must stay volatile.
     */
    private volatile boolean cancelled;
    /**
     * Each request replaces the latest expander and store held here; the shown code never clears
     * them. onStartCommand and onDestroy reach them from the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore store;
    /**
     * The status set last; broadcastError and the not-loaded broadcast report it, so it must be
     * set before they run.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. If the extra is missing,
     * onHandleIntent uses a default of one day instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit intent for this service with the LOAD action and the given file name.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, not found, unreadable, cancelled or in the FAILED
     * state. On cancel or FAILED no new status is set, so it stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Each load gets a fresh store, published in the field before loading, so a cancel from
        // onStartCommand reaches this load.
        this.store = new Playlist.PlaylistStore();
        if (this.store != null) {
            try {
                // Now is sampled before the read, so the time spent reading does not add to the
                // file's age.
                long currentTimeMillis = System.currentTimeMillis();
                this.store.load(this, fileName);
                // A cancelled store yields null with no status change, and the caller then reports
                // CANCELLED_LOADING.
                if (!this.store.isCancelled()) {
                    if (!(this.store.state == Playlist.PlaylistStore.StoreState.FAILED)) {
                        // With a max age of one day (86,400,000 ms), a file saved 90,000,000 ms
                        // ago gives a larger age and so STALE. A timestamp ahead of now gives a
                        // negative age, also STALE.
                        long age = currentTimeMillis - this.store.timestamp;
                        // A positive max age rejects playlists saved too long ago or in the future.
                        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                            setStatus(LoadStatus.STALE);
                            return null;
                        } else {
                            Playlist playlist = new Playlist(this.store, this);
                            setStatus(LoadStatus.FRESH);
                            // AudioService is told before the caller checks for cancellation. A
                            // playlist loaded just before a cancel has therefore already been
                            // handed over, even though it never becomes current.
                            AudioService.playlistLoaded(playlist);
                            return playlist;
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND and does not print a stack trace.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws if the stored text is not a
     * LoadStatus name.
     */
    static LoadStatus getStoredStatus(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = LoadStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains(PREFERENCE_STATUS_KEY) ? LoadStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS_KEY, loadStatus.name())) : loadStatus;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Lets code outside the service supply the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name skips the save. It ends in ERROR_SAVING and an error
     * broadcast, the same as an IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(LoadStatus.SAVING);
            // Publishing the store in the field makes it the one onDestroy inspects, and because
            // the status is SAVING by then, onDestroy leaves it alone.
            this.store = new Playlist.PlaylistStore(playlist);
            if (this.store == null) {
                return;
            }
            try {
                this.store.save(this, fileName);
                // SAVED is set before the broadcast, so receivers that read the stored status see
                // it.
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for rejected arguments and after an IOException; broadcastError reads
        // status, so these two lines must stay in this order.
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The in-memory and stored status are kept equal. commit() writes synchronously, so a
     * getStoredStatus call made after this returns sees the new value.
     */
    private void setStatus(LoadStatus loadStatus) {
        this.status = loadStatus;
        // The stored copy is what the static checks read from other components.
        putStatus(PREFERENCE_STATUS_KEY, loadStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, LoadStatus loadStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, loadStatus.name());
                // commit blocks the calling thread, which is the worker thread for every call made
                // from onHandleIntent.
                edit.commit();
            }
        }
    }

    /**
     * Always carries the status name. The filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers set it first.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, so they work while the service is not running. They
     * also report whatever status was last written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus storedStatus = getStoredStatus(contextWrapper);
        return storedStatus == LoadStatus.LOADING || storedStatus == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus storedStatus = getStoredStatus(contextWrapper);
        return storedStatus == LoadStatus.SAVING || storedStatus == LoadStatus.EXPANDING;
    }

    public void onCreate() {
        super.onCreate();
        // Every branch of onHandleIntent broadcasts, so the manager must exist before any request
        // runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A store that is saving is left to finish. Only a pending or running load is marked
        // cancelled.
        if (this.status != LoadStatus.SAVING && this.store != null) {
            if (this.store.state == Playlist.PlaylistStore.StoreState.PENDING
                    || this.store.state == Playlist.PlaylistStore.StoreState.RUNNING) {
                this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        // An expander that is already DONE or CANCELLED is left as it is.
        if (this.expander != null) {
            if (this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                    || this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
                this.expander.cancel(); // CANCELLING EXPANSION
            }
        }
        // The cancel flags are set before the superclass shuts down, so loops still running can
        // end early.
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any check, so isLoadingOrExpanding is true until this
                // request sets a result status.
                setStatus(LoadStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // Both null and empty names fail at once; the error broadcast then leaves out a
                // null name or carries the empty one.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loaded = loadPlaylist(fileName, maxAge);
                // Cancellation takes priority over a result, so a playlist that did load is
                // discarded here and not made current.
                if (cancelled || ((this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loaded != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so receivers calling getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = loaded;
                    intent2.putExtra(EXTRA_FILENAME, fileName);
                    // The id can be null when the file had no playlistId, and it is sent as given.
                    intent2.putExtra(EXTRA_PLAYLIST_ID, loaded.playlistId);
                    this.broadcastManager.sendBroadcast(intent2);
                } else {
                    Intent intent3 = new Intent();
                    intent3.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent3.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why loading failed: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING after a FAILED store.
                    intent3.putExtra(EXTRA_STATUS, this.status.name());
                    intent3.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(intent3);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isLoadingOrExpanding and isSavingOrExpanding are
                // both true until a result status is set.
                setStatus(LoadStatus.EXPANDING);
                // Read once into a local, so the whole expansion works from one snapshot even if
                // currentPlaylist changes meanwhile.
                Playlist currentPlaylist2 = currentPlaylist;
                if (currentPlaylist2 != null) {
                    String playlistId = currentPlaylist2.playlistId;
                    boolean saveAfterExpanding = false;
                    // Every array is looked up with getStringArray, so callers must supply all
                    // four resource ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes this check. The later save then rejects the
                    // null name with ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist = null;
                    // A cancel received before expansion starts means no expander is created.
                    if (this.cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist2.playlistId);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Published in the field before the arrays are read, so a cancel that
                            // arrives from now on reaches it.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist2.playlistId, currentPlaylist2.ownerId);
                            if (this.expander != null) {
                                // getStringArray throws Resources.NotFoundException for an id of 0
                                // or for an id that is not a string array.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.expander;
                                // Copies the source name and description, which the expander's
                                // constructor does not take and build needs.
                                expander.sourceName = currentPlaylist2.sourceName;
                                expander.description = currentPlaylist2.description;
                                expander.playlistId = currentPlaylist2.playlistId;
                                expander.ownerId = currentPlaylist2.ownerId;
                                // The result holds only the tracks from the arrays; the current
                                // playlist's tracks are not carried over. It is null if a cancel
                                // landed during populate.
                                playlist = expander.populate(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during populate or build wins over a result, as in the load branch.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also becomes
                        // currentPlaylist below.
                        AudioService.playlistExpanded(playlist);
                        Intent intent4 = new Intent();
                        intent4.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent4.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intent4.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(intent4);
                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist neither the id nor the file name is known, so the
                    // error broadcast carries only the status.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its arguments pass.
                setStatus(LoadStatus.SAVING);
                // A null current playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                // Cancellation is handled in onStartCommand.
                ACTION_CANCEL.equals(action);
            }
        }
    }

    /**
     * Runs on the main thread as soon as the cancel arrives, rather than after queued work. This
     * lets it stop a load or expansion that is in progress. The intent is still passed on and
     * later reaches onHandleIntent, where it does nothing.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This is the only assignment of the flag, and it is always true.
            this.cancelled = true;
            if (this.store != null) {
                // Marks even a store that is saving; onDestroy, by contrast, spares a saving
                // store.
                this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Asks the system to stop the service, which later runs onDestroy and its own
            // cancellation pass.
            stopSelf();
        }
        // Passing the intent on keeps IntentService's handling of start ids, and the cancel
        // reaches the queue.
        return super.onStartCommand(intent, flags, startId);
    }
}
