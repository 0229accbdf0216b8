/*
 * Holds in a volatile static field the latest playlist that PlaylistManager loaded or expanded, so
 * any thread reads the most recent one. Both entry points simply overwrite it.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

/**
 * Stand-in for the app's audio player, which is not part of this service layer: it only keeps
 * the playlist that the playlist manager hands it.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
