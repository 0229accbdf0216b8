/*
 * Tests PlaylistManager by calling onStartCommand directly and reading the results from broadcasts
 * captured by Host and from PlaylistManager's static getters. Each test gets a new Host, a new
 * service and a random file name, so files saved by one test are never found by another. The save
 * helper sets a current playlist, asks the manager to write it and waits for the saved broadcast,
 * so later steps in a test can rely on the file being there. Tests that expect a failure read the
 * status string carried by the error or not-loaded broadcast.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

import static com.garnotia.lagu_kamen_rider_lengkap.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Field initializers run in textual order, so the receiver is registered before the manager
     * below exists and catches everything it broadcasts.
     */
    private final Host host = new Host(BROADCAST_ERROR, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_LOADED,
            BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_SAVED);
    private final PlaylistManager manager =
            Robolectric.buildService(PlaylistManager.class).create().get();
    private final String file = "playlist-" + UUID.randomUUID();
    /**
     * Incremented before each call, so commands get start ids 1, 2, 3 and so on.
     */
    private int startId;

    private void start(Intent intent) {
        manager.onStartCommand(intent, 0, ++startId);
    }

    /**
     * A one-track playlist in which each parallel array gives one field of that track.
     */
    private static Playlist playlist(String id) {
        return new Playlist.PlaylistExpander(id, "owner")
                .populate(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"audio"})
                .build();
    }

    private void save(String id) throws InterruptedException {
        setCurrentPlaylist(playlist(id));
        start(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, file));
        assertEquals(file, host.await(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
    }

    @Test
    public void savedPlaylistLoadsBackAsTheCurrentOne() throws Exception {
        save("saved");
        // Clearing the current playlist means the one checked below can only have come from the
        // file.
        setCurrentPlaylist(null);
        start(createLoadIntent(host.app, file));
        assertEquals("saved", host.await(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));

        Playlist loaded = getCurrentPlaylist();
        assertEquals("owner", loaded.ownerId);
        assertEquals("a.mp3", loaded.tracks.get(0).file);
        assertEquals("A", loaded.tracks.get(0).title);
        assertEquals("first", loaded.tracks.get(0).description);
        assertEquals("audio", loaded.tracks.get(0).trackType);
        // Loading also hands the same object to AudioService.
        assertSame(loaded, AudioService.playlist);
        assertEquals(LoadStatus.FRESH, getStoredStatus(host.app));
        assertFalse(isLoadingOrExpanding(host.app));
    }

    @Test
    public void loadsThatFindNoFreshPlaylist() throws Exception {
        // Nothing has been saved under the random name yet, so the load finds no file.
        start(createLoadIntent(host.app, file));
        assertEquals("NOT_FOUND", host.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));

        // An empty file name is reported as an error, not as a missing playlist.
        start(createLoadIntent(host.app, ""));
        assertEquals("ERROR_LOADING", host.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));

        save("old");
        // The file is at least 20 ms old when loaded with a 10 ms limit, so it counts as stale.
        Thread.sleep(20);
        start(createLoadIntent(host.app, file).putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", host.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandRebuildsTheCurrentPlaylistFromTheTrackArrays() throws Exception {
        Intent expand = new Intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_FILENAME, file)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        // Expanding needs a current playlist; without one the command fails.
        setCurrentPlaylist(null);
        start(expand);
        assertEquals("ERROR_EXPANDING", host.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));

        // The same intent is sent again, now with a playlist to expand.
        setCurrentPlaylist(playlist("expanded"));
        start(expand);
        assertEquals("expanded", host.await(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist expanded = getCurrentPlaylist();
        assertEquals("owner", expanded.ownerId);
        // The three tracks come from the resource arrays and replace the single track, while the
        // owner is kept.
        assertEquals(3, expanded.tracks.size());
        assertEquals("track_02.mp3", expanded.tracks.get(1).file);
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertSame(expanded, AudioService.playlist);
        // EXTRA_SAVE_AFTER_EXPANDING makes a save follow the expansion, under the file name given
        // in the intent.
        assertEquals(file, host.await(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertTrue(host.app.getFileStreamPath(file).exists());
    }

    @Test
    public void cancelStopsALoad() throws Exception {
        save("cancelled");
        // The cancel is sent before the load, and the load still reports the cancellation and
        // stores that status.
        start(new Intent(ACTION_CANCEL));
        start(createLoadIntent(host.app, file));
        assertEquals("CANCELLED_LOADING", host.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        assertEquals(LoadStatus.CANCELLED_LOADING, getStoredStatus(host.app));
    }
}
