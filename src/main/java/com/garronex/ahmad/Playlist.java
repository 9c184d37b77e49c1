/*
 * Holds a playlist's metadata and tracks, kept as one JSON object in an app file. PlaylistFile
 * loads or saves that file, and PlaylistExpander builds a playlist from parallel arrays. Each
 * keeps a volatile state that can be set to CANCELLED from another thread, after which its own
 * state updates are ignored. A loaded or expanded result becomes a Playlist only through the
 * copying constructor or build().
 */
package com.garronex.ahmad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, where its files are and how it is filed, and its tracks. It is kept
 * in an app file as one JSON object.
 */
public class Playlist {

    /**
     * Its fields are final, so the same Track objects can be shared between playlists.
     */
    public static final class Track {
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

    String playlistId = "";
    String title = "";
    String path = "";
    String name = "";
    String category = "";
    int sortOrder;
    /**
     * The reference is final but the list is mutable; copies add the same Track objects.
     */
    final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * The playlist that the file has loaded.
     */
    Playlist(PlaylistFile file, Context context) {
        Playlist loaded = file.playlist;
        playlistId = loaded.playlistId;
        title = loaded.title;
        path = loaded.path;
        name = loaded.name;
        category = loaded.category;
        sortOrder = loaded.sortOrder;
        tracks.addAll(loaded.tracks);
    }

    private JSONObject toJson() throws JSONException {
        JSONArray trackArray = new JSONArray();
        for (Track track : tracks) {
            trackArray.put(new JSONObject()
                    .put("file", track.file)
                    .put("title", track.title)
                    .put("description", track.description)
                    .put("trackType", track.trackType));
        }
        return new JSONObject()
                .put("playlistId", playlistId)
                .put("title", title)
                .put("path", path)
                .put("name", name)
                .put("category", category)
                .put("sortOrder", sortOrder)
                .put("tracks", trackArray);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        // getString throws JSONException when playlistId is absent, so the id is required; the
        // other fields fall back to "" or 0.
        playlist.playlistId = json.getString("playlistId");
        playlist.title = json.optString("title");
        playlist.path = json.optString("path");
        playlist.name = json.optString("name");
        playlist.category = json.optString("category");
        playlist.sortOrder = json.optInt("sortOrder");
        JSONArray trackArray = json.optJSONArray("tracks");
        // A missing "tracks" array yields no tracks, while an element that is not an object
        // throws.
        for (int i = 0; trackArray != null && i < trackArray.length(); i++) {
            JSONObject track = trackArray.getJSONObject(i);
            playlist.tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("trackType")));
        }
        return playlist;
    }

    /**
     * Loads a playlist from an app file, or saves one to it.
     */
    public static final class PlaylistFile {

        enum FileLoadState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Set from outside to CANCELLED, which then stays.
         */
        volatile FileLoadState state = FileLoadState.PENDING;
        /**
         * The file's modification time as of opening.
         */
        long lastModified;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Once CANCELLED, no later step can overwrite the state.
         */
        private void setState(FileLoadState newState) {
            if (state != FileLoadState.CANCELLED)
                state = newState;
        }

        boolean isCancelled() {
            return state == FileLoadState.CANCELLED;
        }

        /**
         * Reads the app file; its content is FAILED when it is not a playlist.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        void load(Context context, String filename) throws IOException {
            // Has no effect on a load that is already cancelled.
            setState(FileLoadState.RUNNING);
            File file = context.getFileStreamPath(filename);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // A missing file throws FileNotFoundException here and leaves the state RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                lastModified = file.lastModified();
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked before each 8 KB read, so a cancel stops reading within
                // one chunk.
                while (!isCancelled() && (count = in.read(buffer)) != -1)
                    content.write(buffer, 0, count);
            }
            // A cancelled load keeps its previous playlist and its CANCELLED state.
            if (isCancelled())
                return;
            try {
                // A parse error sets FAILED and leaves any previous playlist in place.
                playlist = fromJson(new JSONObject(content.toString("UTF-8")));
                setState(FileLoadState.DONE);
            } catch (JSONException e) {
                setState(FileLoadState.FAILED);
            }
        }

        void save(Context context, String filename) throws IOException {
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Needs a playlist, from the constructor or from a successful load.
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException, so callers handle one failure type.
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds the playlist that four paired arrays of track files, titles, descriptions and track
     * types make of a playlist's id and title.
     */
    public static final class PlaylistExpander {

        enum ExpandState {
            PENDING,
            RUNNING,
            EXPANDED,
            FAILED,
            CANCELLED
        }

        /**
         * Only cancel() and setState write it, and after cancel() setState is ignored.
         */
        volatile ExpandState state = ExpandState.PENDING;
        /**
         * These are set by the caller before build(), which copies them into the playlist.
         */
        String path = "";
        String name = "";
        String category = "";
        int sortOrder;
        private final String playlistId;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        private void setState(ExpandState newState) {
            if (state != ExpandState.CANCELLED)
                state = newState;
        }

        /**
         * Returns this, so a call reads expand(...).build().
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] trackTypes) {
            setState(ExpandState.RUNNING);
            // All four arrays must match files in length: with three files and two titles, the
            // state becomes FAILED and no track is added.
            if (titles.length != files.length || descriptions.length != files.length ||
                    trackTypes.length != files.length) {
                setState(ExpandState.FAILED);
                return this;
            }
            // Stops adding once cancelled; the EXPANDED that follows is then ignored, so build()
            // returns null.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            setState(ExpandState.EXPANDED);
            return this;
        }

        /**
         * The expanded playlist, or null when the arrays did not pair or the expansion was
         * cancelled.
         */
        Playlist build() {
            if (state != ExpandState.EXPANDED)
                return null;
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.title = title;
            playlist.path = path;
            playlist.name = name;
            playlist.category = category;
            playlist.sortOrder = sortOrder;
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
