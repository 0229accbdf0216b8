package com.garnotia.lagu_kamen_rider_lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand, save and cancel requests for the current playlist. IntentService handles them
 * one at a time on a worker thread. Each status change is also written to shared preferences, so
 * the static is... helpers can read it from any context. Results go out as local broadcasts.
 */
public class PlaylistManager extends IntentService {
    static final String ACTION_CANCEL =
            "com.garnotia.lagu_kamen_rider_lengkap.Audioplayer_1624641420_48094cb07d.PlaylistManager.action.CANCEL";

    static final String ACTION_EXPAND =
            "com.garnotia.lagu_kamen_rider_lengkap.Audioplayer_1624641420_48094cb07d.PlaylistManager.action.EXPAND";

    static final String ACTION_LOAD =
            "com.garnotia.lagu_kamen_rider_lengkap.Audioplayer_1624641420_48094cb07d.PlaylistManager.action.LOAD";

    static final String ACTION_SAVE =
            "com.garnotia.lagu_kamen_rider_lengkap.Audioplayer_1624641420_48094cb07d.PlaylistManager.action.SAVE";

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

    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.garnotia.lagu_kamen_rider_lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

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

    private static final String PREFERENCE_STATUS_KEY = "STATUS";

    /**
     * Static, so it is shared across service instances and outlives this service within the
     * process.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread, so
     * it must stay volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore store;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. If the extra is missing,
     * onHandleIntent uses a default of one day instead.
     */
    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent(ACTION_LOAD,  null , context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, str);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, not found, unreadable, cancelled or in the FAILED
     * state. On cancel or FAILED no new status is set, so it stays LOADING.
     */
    private Playlist loadPlaylist(String str, long j) {
        this.store = new Playlist.PlaylistStore();
        if (this.store != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.store.load(this, str);
                if (!this.store.isCancelled()) {
                    if (!(this.store.state == Playlist.PlaylistStore.StoreState.FAILED)) {
                        long j2 = currentTimeMillis - this.store.timestamp;
                        // A positive max age rejects playlists saved too long ago or in the future.
                        if (j > 0 && (j2 < 0 || j2 > j)) {
                            setStatus(LoadStatus.STALE);
                            return null;
                        } else {
                            Playlist playlist = new Playlist(this.store, this, (byte) 0);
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
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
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
        String str = PREFERENCE_STATUS_KEY;
        LoadStatus loadStatus = LoadStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCE_FILE_KEY, 0);
        return sharedPreferences != null && sharedPreferences.contains(str) ? LoadStatus.valueOf(sharedPreferences.getString(str, loadStatus.name())) : loadStatus;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name skips the save. It ends in ERROR_SAVING and an error
     * broadcast, the same as an IOException.
     */
    private void savePlaylist(Playlist playlist, String str) {
        if (playlist != null && str != null && !"".equals(str)) {
            setStatus(LoadStatus.SAVING);
            this.store = new Playlist.PlaylistStore(playlist);
            if (this.store == null) {
                return;
            }
            try {
                this.store.save(this, str);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(str);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(str, null);
    }

    /**
     * The in-memory and stored status are kept equal. commit() writes synchronously, so a
     * getStoredStatus call made after this returns sees the new value.
     */
    private void setStatus(LoadStatus loadStatus) {
        this.status = loadStatus;
        putStatus(PREFERENCE_STATUS_KEY, loadStatus);
    }

    private void broadcastPlaylistSaved(String str) {
        String str2 = BROADCAST_PLAYLIST_SAVED;
        String str3 = "android.intent.category.DEFAULT";
        Intent intent = new Intent();
        intent.setAction(str2);
        intent.addCategory(str3);
        intent.putExtra(EXTRA_FILENAME, str);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String str, LoadStatus loadStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_FILE_KEY, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(str, loadStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Always carries the status name. The filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String str, String str2) {
        String str3 = BROADCAST_ERROR;
        String str4 = "android.intent.category.DEFAULT";
        String str5 = EXTRA_STATUS;
        String str6 = EXTRA_FILENAME;
        String str7 = EXTRA_PLAYLIST_ID;
        Intent intent = new Intent();
        intent.setAction(str3);
        intent.addCategory(str4);
        intent.putExtra(str5, this.status.name());
        if (str != null) {
            intent.putExtra(str6, str);
        }
        if (str2 != null) {
            intent.putExtra(str7, str2);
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
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A store that is saving is left to finish. Only a pending or running load is marked
        // cancelled.
        if (this.status != LoadStatus.SAVING && this.store != null) {
            boolean z = false;
            if (this.store.state == Playlist.PlaylistStore.StoreState.PENDING) {
                z = true;
            }
            if (z || this.store.state == Playlist.PlaylistStore.StoreState.RUNNING) {
                this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (this.expander != null) {
            boolean z2 = false;
            if (this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) {
                z2 = true;
            }
            if (z2 || this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
                this.expander.cancel(); // CANCELLING EXPANSION
            }
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String str5 = ACTION_LOAD;
            boolean z = str5.equals(action);
            String str6 = EXTRA_MAX_AGE_MILLISECS;
            String str7 = BROADCAST_PLAYLIST_NOT_LOADED;
            String str8 = EXTRA_FILENAME;
            String str9 = "android.intent.category.DEFAULT";
            String str10 = BROADCAST_PLAYLIST_LOADED;
            if (z) {
                setStatus(LoadStatus.LOADING);
                String stringExtra = intent.getStringExtra(str8);
                // Defaults to one day when the extra is absent.
                long maxAge = intent.getLongExtra(str6, 86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                Playlist loadPlaylist = loadPlaylist(stringExtra, maxAge);
                // Cancellation takes priority over a result, so a playlist that did load is
                // discarded here and not made current.
                if (cancelled || ((this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                } else if (loadPlaylist != null) {
                    Playlist playlist = loadPlaylist;
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(str10);
                        intent2.addCategory(str9);
                        // Set before the broadcast so receivers calling getCurrentPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;
                        intent2.putExtra(str8, stringExtra);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        this.broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    Intent intent3 = new Intent();
                    intent3.setAction(str7);
                    intent3.addCategory(str9);
                    // The status tells receivers why loading failed: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING after a FAILED store.
                    intent3.putExtra(EXTRA_STATUS, this.status.name());
                    intent3.putExtra(str8, stringExtra);
                    this.broadcastManager.sendBroadcast(intent3);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist currentPlaylist2 = currentPlaylist;
                if (currentPlaylist2 != null) {
                    String playlistId = currentPlaylist2.playlistId;
                    boolean saveAfterExpanding = false;
                    // Every array is looked up with getStringArray, so callers must supply all
                    // four resource ids.
                    int intExtra = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int intExtra2 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int intExtra3 = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int intExtra4 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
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
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist2.playlistId, currentPlaylist2.ownerId);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(intExtra);
                                String[] titles = resources.getStringArray(intExtra2);
                                String[] descriptions = resources.getStringArray(intExtra3);
                                String[] trackTypes = resources.getStringArray(intExtra4);
                                Playlist.PlaylistExpander expander = this.expander;
                                expander.sourceName = currentPlaylist2.sourceName;
                                expander.description = currentPlaylist2.description;
                                expander.playlistId = currentPlaylist2.playlistId;
                                expander.ownerId = currentPlaylist2.ownerId;
                                playlist = expander.populate(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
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
                        intent4.addCategory(str9);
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
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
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
    public int onStartCommand(Intent intent, int i, int i2) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, i, i2);
    }
}
