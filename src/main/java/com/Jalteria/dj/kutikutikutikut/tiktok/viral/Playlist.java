/*
 * Holds a playlist's description and tracks, and moves them between memory and storage.
 * PlaylistLoader reads a JSON file in the app's private files into a new Playlist, or writes its
 * playlist back out with a fresh savedTime. Load and save use the same keys, so a saved file loads
 * back. PlaylistExpander collects tracks from parallel arrays of locations, titles, descriptions
 * and types, then copies them with its description fields into a new Playlist through build. Both
 * classes keep volatile flags that another thread can poll while the work runs, and both stop
 * between tracks when cancelled.
 */
package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its description and its tracks.
 */
public class Playlist {
    /**
     * Loading leaves a field null when its key is missing, and saving a null field leaves the key
     * out, so null survives a round trip.
     */
    String id;
    String name;
    String description;
    String author;
    String category;
    String artwork;
    String sortOrder;
    final List<AudioItem> tracks = new ArrayList<>();

    /** Reads a text file from the app's own files folder. */
    static String readFile(Context context, String filename) throws IOException {
        // A missing file throws FileNotFoundException, an IOException, to the caller.
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The bytes are collected first and decoded once at the end, so a UTF-8 character
            // split across two 8 KB reads still decodes whole.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's own files folder. A
     * CancelMode of CANCEL stops a load or save between tracks.
     */
    static final class PlaylistLoader {
        enum CancelMode { NONE, CANCEL }

        /**
         * Another thread sets this to stop the work; because it is volatile, the loop sees the
         * change before its next track.
         */
        volatile CancelMode cancelMode = CancelMode.NONE;
        /** the time the loaded playlist was saved, in milliseconds */
        long savedTime;
        /**
         * Holds the playlist to save or the one last loaded; a load that fails or is cancelled
         * leaves it as it was.
         */
        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean cancelled;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * The new Playlist is built aside and assigned only after every track and savedTime are
         * read, so a failure or cancel keeps the previous playlist and savedTime. The tracks array
         * and savedTime are required: without them a JSONException is thrown, and it is rethrown
         * as an IOException.
         */
        void load(Context context, String filename) throws IOException {
            loading = true;
            try {
                JSONObject json = new JSONObject(readFile(context, filename));
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.sortOrder = json.optString("sortOrder", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Checked before each track, so an empty tracks array always loads in full.
                    if (isCancelling()) {
                        cancelled = true;
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("location", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                savedTime = json.getLong("savedTime");
                playlist = loaded;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                loading = false;
            }
        }

        /**
         * Needs a playlist, given to the constructor or read by load. The file is opened only
         * after every track has been converted, so a cancel returns before the old file is
         * touched; once it is opened, MODE_PRIVATE replaces any earlier content.
         */
        void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                JSONObject json = new JSONObject();
                json.put("savedTime", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("artwork", playlist.artwork);
                json.put("sortOrder", playlist.sortOrder);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    if (isCancelling()) {
                        cancelled = true;
                        return;
                    }
                    tracks.put(new JSONObject().put("location", item.location).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                json.put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        /**
         * Returns the playlist as it is and does not use the context; it is null if none was given
         * and nothing has been loaded.
         */
        Playlist createPlaylist(Context context) {
            return playlist;
        }

        boolean isLoading() {
            return loading;
        }

        boolean isSaving() {
            return saving;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /** a cancel was asked for and has not stopped the work yet */
        boolean isCancelling() {
            // Turns false once cancelled is set, so a request stops the work once and isCancelled
            // then reports it.
            return cancelMode == CancelMode.CANCEL && !cancelled;
        }
    }

    /**
     * Builds a playlist from the given one's description and lists of tracks.
     */
    static final class PlaylistExpander {
        String description;
        String author;
        String category;
        String artwork;
        String sortOrder;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Stays true until the first addTracks call; running is true only while that call copies
         * tracks.
         */
        private volatile boolean starting = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per file; a missing title, description or type is empty. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The files array sets the track count, and extra values in the other arrays are
            // ignored. For example, three files with two titles give a third track titled "". A
            // cancel stops the loop before the next file, and tracks already added stay.
            starting = false;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            running = false;
            return this;
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        /**
         * Each call makes a new Playlist with its own copy of the track list, so later addTracks
         * calls leave playlists already built unchanged.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.sortOrder = sortOrder;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        boolean isStarting() {
            return starting;
        }

        boolean isRunning() {
            return running;
        }

        /**
         * The flag is never cleared, so any later addTracks call adds nothing.
         */
        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }
}
