/*
 * An immutable playlist value with two mutable builders. PlaylistStore fills its fields from a
 * JSON file, or copies them from a playlist to save. PlaylistExpander fills them from parallel
 * string arrays. Both carry a volatile state that another thread may set to CANCELLED, and their
 * loops check it between tracks. A Playlist is made from a store that has finished loading, or by
 * expander.build.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistStore keeps it in a file of the app's, PlaylistExpander
 * builds it anew from the app's track arrays.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String playlistId;
    public final String ownerId;
    public final String sourceName;
    public final String description;
    public final List<Track> tracks;

    private Playlist(String playlistId, String ownerId, String sourceName, String description, List<Track> tracks) {
        this.playlistId = playlistId;
        this.ownerId = ownerId;
        this.sourceName = sourceName;
        this.description = description;
        // unmodifiableList wraps the given list without copying it, so tracks shows any later
        // change made through the original list.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Built from a store that has loaded.
     */
    Playlist(PlaylistStore store, Context context) {
        // Reads the store's private fields directly, as the enclosing class may; the tracks are
        // the store's own list, wrapped.
        this(store.playlistId, store.ownerId, store.sourceName, store.description, store.tracks);
    }

    /**
     * Reads and writes a playlist as a JSON object in a file of the app's, stamped with the time
     * of saving.
     */
    public static class PlaylistStore {
        enum StoreState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * volatile because a cancel on the main thread writes it while load runs on the worker
         * thread.
         */
        volatile StoreState state = StoreState.PENDING;
        /**
         * Milliseconds since the epoch: load reads it from the file and save sets it to the
         * current time.
         */
        long timestamp;
        private String playlistId;
        private String ownerId;
        private String sourceName;
        private String description;
        private List<Track> tracks = new ArrayList<>();

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            playlistId = playlist.playlistId;
            ownerId = playlist.ownerId;
            sourceName = playlist.sourceName;
            description = playlist.description;
            // Shares the playlist's read-only track list, which save only iterates.
            tracks = playlist.tracks;
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file; content that can't be read
         * leaves the state FAILED.
         */
        void load(Context context, String name) throws IOException {
            state = StoreState.RUNNING;
            String text;
            // A missing file or a read error leaves this method by exception before any later
            // state change, so the state stays RUNNING.
            try (InputStream in = context.openFileInput(name)) {
                text = AudioCacheMap.readText(in);
            }
            try {
                JSONObject object = new JSONObject(text);
                timestamp = object.getLong("timestamp");
                // A missing optional field is left null. timestamp and tracks are required, and
                // their absence throws JSONException.
                playlistId = object.optString("playlistId", null);
                ownerId = object.optString("ownerId", null);
                sourceName = object.optString("sourceName", null);
                description = object.optString("description", null);
                JSONArray array = object.getJSONArray("tracks");
                // A cancel stops the loop between tracks. The tracks read so far stay, and the
                // state is left CANCELLED rather than DONE.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                if (!isCancelled()) {
                    state = StoreState.DONE;
                }
            } catch (JSONException e) {
                // Malformed content is not thrown to the caller; it shows only in the state, and
                // FAILED replaces even a CANCELLED set meanwhile.
                state = StoreState.FAILED;
            }
        }

        void save(Context context, String name) throws IOException {
            state = StoreState.RUNNING;
            // The stamp is taken before writing, so it records when the save began, and the same
            // value goes into the file.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any existing content of the file.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (Track track : tracks) {
                    array.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                out.write(new JSONObject()
                        .put("timestamp", timestamp)
                        .put("playlistId", playlistId)
                        .put("ownerId", ownerId)
                        .put("sourceName", sourceName)
                        .put("description", description)
                        .put("tracks", array)
                        .toString().getBytes("UTF-8"));
                state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist of the given id and owner from the track arrays; once cancelled it builds
     * none.
     */
    public static class PlaylistExpander {
        enum ExpanderState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /**
         * volatile for the same reason as the store's state: cancel may be called from another
         * thread.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        String playlistId;
        String ownerId;
        /**
         * Package-visible so the caller can fill in the source name and description, which the
         * constructor does not take, before build.
         */
        String sourceName;
        String description;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String playlistId, String ownerId) {
            this.playlistId = playlistId;
            this.ownerId = ownerId;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * One track for each file, with the title, description and track type of its index.
         */
        PlaylistExpander populate(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.RUNNING;
            // The other three arrays are indexed in step with files, so each must be at least as
            // long as files or ArrayIndexOutOfBoundsException ends the call. Three files with four
            // titles give three tracks, and the extra title is ignored.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Returns this so that build can be chained; calling it again appends more tracks.
            return this;
        }

        Playlist build() {
            // Null means cancelled. An empty files array still builds a playlist with zero tracks.
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.DONE;
            // The new playlist wraps this expander's own track list.
            return new Playlist(playlistId, ownerId, sourceName, description, tracks);
        }
    }
}
