/*
 * Holds a playlist's text fields and its AudioItem tracks, plus two subclasses that fill them.
 * PlaylistFile stores every field and track as one JSON object in a private app file and reads it
 * back, while PlaylistExpander appends tracks from parallel arrays and then copies itself into a
 * plain Playlist through build. Each subclass keeps a volatile state that other code may set to
 * CANCELLED; their track loops check it before each track and stop, keeping the tracks added so
 * far.
 */
package com.ralnevel.albaloly;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. PlaylistFile is its saved form and PlaylistExpander builds one from
 * arrays of track fields.
 */
public class Playlist {
    /**
     * Empty defaults keep every key present when saved, which load needs because getString throws
     * on a missing key.
     */
    String id = "";
    String name = "";
    String category = "";
    String description = "";
    String genre = "";
    String options = "";
    List<AudioItem> tracks = new ArrayList<>();

    Playlist() {
    }

    /**
     * The tracks go into a new list, so adding to one playlist's list leaves the other's alone;
     * the AudioItem objects themselves are shared.
     */
    private Playlist(Playlist source) {
        id = source.id;
        name = source.name;
        category = source.category;
        description = source.description;
        genre = source.genre;
        options = source.options;
        tracks = new ArrayList<>(source.tracks);
    }

    /**
     * Copies the loaded file's fields and tracks into a plain Playlist.
     */
    Playlist(PlaylistFile playlistFile, Context context, byte flags) {
        this(playlistFile);
    }

    /**
     * The playlist as saved in the app's private files, with the time it was saved.
     */
    public static class PlaylistFile extends Playlist {

        public enum PlaylistFileState {
            READY,
            EXPANDING,
            SAVING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * Volatile so that a CANCELLED stored by another thread is seen by the track loop in load.
         */
        volatile PlaylistFileState state = PlaylistFileState.READY;
        /**
         * Milliseconds since the epoch, stamped by save and restored by load.
         */
        long timestamp;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            super(playlist);
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads the file, stopping between tracks once cancelled. Content that can't be read
         * leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            // Set first, so a CANCELLED stored before the call is overwritten and the load runs in
            // full.
            state = PlaylistFileState.EXPANDING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the whole file into memory before parsing; read returns -1 at the end of
                // the stream, which ends the loop.
                for (int count; (count = in.read(buffer)) > 0; ) bytes.write(buffer, 0, count);
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                id = json.getString("id");
                name = json.getString("name");
                category = json.getString("category");
                description = json.getString("description");
                genre = json.getString("genre");
                options = json.getString("options");
                timestamp = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("tracks");
                // Tracks are appended to the existing list, which is not cleared first; once
                // cancelled, the tracks read so far stay and so does the CANCELLED state.
                for (int i = 0; (i < array.length()) && !isCancelled(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new AudioItem(track.getString("name"), track.getString("path"),
                            track.getString("description"), track.getString("type")));
                }
            } catch (JSONException e) {
                // Only parse errors reach here; an IOException from opening or reading the file
                // propagates with the state still EXPANDING.
                state = PlaylistFileState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
            if (!isCancelled()) state = PlaylistFileState.DONE;
        }

        void save(Context context, String filename) throws IOException {
            state = PlaylistFileState.SAVING;
            // Stamped before building and writing, so the timestamp changes even when the save
            // then fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray array = new JSONArray();
                for (AudioItem track : tracks) {
                    array.put(new JSONObject()
                            .put("name", track.name)
                            .put("path", track.path)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                JSONObject json = new JSONObject()
                        .put("id", id)
                        .put("name", name)
                        .put("category", category)
                        .put("description", description)
                        .put("genre", genre)
                        .put("options", options)
                        .put("timestamp", timestamp)
                        .put("tracks", array);
                // MODE_PRIVATE replaces any earlier file of this name; the JSON is complete before
                // the file is opened, so a JSON error leaves the old file untouched.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            }
            state = PlaylistFileState.DONE;
        }
    }

    /**
     * Builds a playlist from arrays of track fields, one track per index.
     */
    public static class PlaylistExpander extends Playlist {

        public enum ExpanderState {
            WAITING,
            EXPANDING,
            CANCELLED,
            DONE
        }

        /**
         * Moves from WAITING to EXPANDING to DONE inside addTracks, which changes it only while it
         * is not CANCELLED.
         */
        volatile ExpanderState state = ExpanderState.WAITING;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Adds a track for each file, stopping once cancelled.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) state = ExpanderState.EXPANDING;
            // Each index needs an entry in all four arrays; a shorter titles, descriptions or
            // trackTypes array throws ArrayIndexOutOfBoundsException. With two files, two tracks
            // are appended after any already present.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) state = ExpanderState.DONE;
            return this;
        }

        Playlist build() {
            // The built playlist has its own track list, so tracks added to the expander later
            // don't reach it.
            return new Playlist(this);
        }
    }
}
