/*
 * Drives the playlist manager service through the Start host. Each test writes playlist JSON into
 * the app's files and delivers load, expand, save or cancel intents. It then runs every looper
 * until nothing is pending and checks the local broadcasts Start recorded, the static current
 * playlist, the files written and the stored status. setUp begins recording and clears the current
 * playlist; tearDown destroys the services and clears the record, so each test reads received()
 * indices from zero.
 */
package com.garronex.ahmad;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static com.garronex.ahmad.Start.app;
import static com.garronex.ahmad.Start.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are built as PREFIX plus "action." and a name, and broadcasts as PREFIX plus
     * "broadcast." and a name.
     */
    private static final String PREFIX = Audioplayer_1590268707_0914d05e11_PlaylistManager.getActionPrefix();
    /**
     * Extra keys use this fixed prefix rather than PREFIX.
     */
    private static final String EXTRA = "com.example.audioapp.PlaylistManager.extra.";
    /**
     * The tracks array is empty, so an expand is what fills in tracks; sortOrder 2 shows a number
     * field surviving a load.
     */
    private static final String PLAYLIST = "{\"playlistId\":\"walks\",\"title\":\"Walks\",\"path\":\"/music\","
            + "\"name\":\"walks\",\"category\":\"nature\",\"sortOrder\":2,\"tracks\":[]}";

    @Before
    public void setUp() {
        Start.begin();
        // The current playlist is static, so without this reset a playlist loaded by an earlier
        // test would still be current.
        Audioplayer_1590268707_0914d05e11_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        Start.end();
    }

    private static void write(String filename, String content) throws Exception {
        // MODE_PRIVATE writes into the app's files folder, the same folder getFileStreamPath reads
        // back later.
        try (OutputStream out = app().openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Intent intent(String action) {
        // The explicit component lets Start.deliver find the service class from getComponent().
        return new Intent(PREFIX + "action." + action, null, app(),
                Audioplayer_1590268707_0914d05e11_PlaylistManager.class);
    }

    private static void run(Intent intent) {
        // deliver calls onStartCommand directly, and idle then drains the worker loopers, the main
        // looper and any services started, so every broadcast is recorded before the asserts.
        Start.deliver(intent);
        Start.idle();
    }

    private static Intent expandIntent(int titlesResId) {
        // Files and descriptions come from one array, so they match index by index, while each
        // test chooses the titles array.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", titlesResId)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes);
    }

    private static String status(Intent intent) {
        return intent.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadMakesFilePlaylistCurrentAndTellsAudioService() throws Exception {
        write("walks.json", PLAYLIST);
        run(Audioplayer_1590268707_0914d05e11_PlaylistManager.createLoadIntent(app(), "walks.json"));
        Intent loaded = received(PREFIX + "broadcast.PLAYLIST_LOADED").get(0);
        assertEquals("walks.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("walks", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1590268707_0914d05e11_PlaylistManager.getCurrentPlaylist();
        assertEquals("Walks", current.title);
        assertEquals("nature", current.category);
        assertEquals(2, current.sortOrder);
        // The very same object is handed to AudioService, not a copy.
        assertSame(current, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1590268707_0914d05e11_PlaylistManager.getStatus(app()));
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
        write("old.json", PLAYLIST);
        // Backdating the file by two days is expected to get STALE rather than a load.
        app().getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        // Not-loaded broadcasts are recorded in delivery order, so index 0 is old.json and index 1
        // is the missing none.json.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
        List<Intent> notLoaded = received(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals("STALE", status(notLoaded.get(0)));
        assertEquals("NOT_FOUND", status(notLoaded.get(1)));

        write("bad.json", "not a playlist");
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
        // Text that is not JSON is the third not-loaded broadcast, at index 2.
        assertEquals("ERROR_LOADING", status(received(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").get(2)));

        // An empty filename is reported on the ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", status(received(PREFIX + "broadcast.ERROR").get(0)));
        assertTrue(received(PREFIX + "broadcast.PLAYLIST_LOADED").isEmpty());
        assertNull(Audioplayer_1590268707_0914d05e11_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandTurnsArraysIntoTracksAndSaves() throws Exception {
        write("walks.json", PLAYLIST);
        run(Audioplayer_1590268707_0914d05e11_PlaylistManager.createLoadIntent(app(), "walks.json"));
        // With SAVE_AFTER_EXPANDING this one intent yields both an EXPANDED and a SAVED broadcast.
        run(expandIntent(android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("walks", received(PREFIX + "broadcast.PLAYLIST_EXPANDED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("expanded.json", received(PREFIX + "broadcast.PLAYLIST_SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

        String[] files = app().getResources().getStringArray(android.R.array.emailAddressTypes);
        String[] titles = app().getResources().getStringArray(android.R.array.postalAddressTypes);
        Playlist expanded = Audioplayer_1590268707_0914d05e11_PlaylistManager.getCurrentPlaylist();
        // One track per entry of the files array; at index 1, files[1] and titles[1] end up on the
        // same track.
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertEquals(titles[1], expanded.tracks.get(1).title);
        // The path comes from the loaded playlist and outlives the expand.
        assertEquals("/music", expanded.path);
        // Reading the file back as JSON shows that the expanded tracks, and not only the in-memory
        // playlist, were written.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(
                app().getFileStreamPath("expanded.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(titles[3], saved.getJSONArray("tracks").getJSONObject(3).getString("title"));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1590268707_0914d05e11_PlaylistManager.getStatus(app()));
    }

    @Test
    public void expandFailsWithoutPlaylistOrWithUnpairedArrays() throws Exception {
        // Delivered before any load, so this expand has no current playlist and must fail.
        run(expandIntent(android.R.array.postalAddressTypes));
        write("walks.json", PLAYLIST);
        run(Audioplayer_1590268707_0914d05e11_PlaylistManager.createLoadIntent(app(), "walks.json"));
        // With these titles the arrays do not pair with the files, so the second ERROR is expected
        // and carries the loaded playlist's id.
        run(expandIntent(android.R.array.phoneTypes));
        List<Intent> errors = received(PREFIX + "broadcast.ERROR");
        assertEquals("ERROR_EXPANDING", status(errors.get(0)));
        assertEquals("ERROR_EXPANDING", status(errors.get(1)));
        assertEquals("walks", errors.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(received(PREFIX + "broadcast.PLAYLIST_EXPANDED").isEmpty());
    }

    @Test
    public void saveWritesCurrentPlaylistOrFails() throws Exception {
        // Saving with no current playlist fails, and the later assert shows no file is created.
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "nothing.json"));
        write("walks.json", PLAYLIST);
        run(Audioplayer_1590268707_0914d05e11_PlaylistManager.createLoadIntent(app(), "walks.json"));
        // Even with a playlist loaded, an empty filename fails, giving the second ERROR_SAVING.
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));
        List<Intent> errors = received(PREFIX + "broadcast.ERROR");
        assertEquals("ERROR_SAVING", status(errors.get(0)));
        assertEquals("ERROR_SAVING", status(errors.get(1)));
        assertFalse(app().getFileStreamPath("nothing.json").exists());
        assertEquals("copy.json", received(PREFIX + "broadcast.PLAYLIST_SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // Both sides are parsed into JSONObject before comparing, so whitespace in the written
        // file does not matter.
        assertEquals(new JSONObject(PLAYLIST).toString(), new JSONObject(new String(Files.readAllBytes(
                app().getFileStreamPath("copy.json").toPath()), StandardCharsets.UTF_8)).toString());
    }

    /** Delivers the request and a cancel while the manager's worker is held. */
    private static void runCancelled(Intent request) {
        // The service is built first so that its worker looper can be found by thread name.
        Start.service(Audioplayer_1590268707_0914d05e11_PlaylistManager.class);
        Looper worker = null;
        // Loopers of threads that have ended are skipped, and the last live match is kept.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().contains("PlaylistManager") && looper.getThread().isAlive())
                worker = looper;
        }
        // With the worker paused, the request and then the CANCEL are both delivered before the
        // worker starts on the request.
        shadowOf(worker).pause();
        Start.deliver(request);
        Start.deliver(intent("CANCEL"));
        shadowOf(worker).unPause();
        Start.idle();
    }

    @Test
    public void cancelEndsRunningLoadOrExpand() throws Exception {
        write("walks.json", PLAYLIST);
        runCancelled(Audioplayer_1590268707_0914d05e11_PlaylistManager.createLoadIntent(app(), "walks.json"));
        // The cancelled load reports CANCELLED_LOADING and never sends PLAYLIST_LOADED.
        assertEquals("CANCELLED_LOADING", status(received(PREFIX + "broadcast.ERROR").get(0)));
        assertTrue(received(PREFIX + "broadcast.PLAYLIST_LOADED").isEmpty());

        // A full load first gives the expand a playlist to work on.
        run(Audioplayer_1590268707_0914d05e11_PlaylistManager.createLoadIntent(app(), "walks.json"));
        runCancelled(expandIntent(android.R.array.postalAddressTypes));
        List<Intent> errors = received(PREFIX + "broadcast.ERROR");
        // Exactly two errors: the cancelled load and the cancelled expand, with nothing else
        // failing.
        assertEquals(2, errors.size());
        assertEquals("CANCELLED_EXPANDING", status(errors.get(1)));
        // The cancelled state stays stored as the status after the run.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1590268707_0914d05e11_PlaylistManager.getStatus(app()));
    }

    @Test
    public void statusReadersFollowStoredStatus() throws Exception {
        // As stored by a load that the process did not live to finish.
        app().getSharedPreferences("com.example.audioapp.Audioplayer_1590268707_0914d05e11.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        // The readers go by the stored string alone, so a LOADING left over from an ended process
        // still reads as loading.
        assertTrue(Audioplayer_1590268707_0914d05e11_PlaylistManager.isLoading(app()));
        assertFalse(Audioplayer_1590268707_0914d05e11_PlaylistManager.isSaving(app()));
        assertFalse(Audioplayer_1590268707_0914d05e11_PlaylistManager.isExpanding(app()));

        write("walks.json", PLAYLIST);
        run(Audioplayer_1590268707_0914d05e11_PlaylistManager.createLoadIntent(app(), "walks.json"));
        // A finished load overwrites the stored status, so it no longer reads as loading.
        assertFalse(Audioplayer_1590268707_0914d05e11_PlaylistManager.isLoading(app()));
        assertFalse(Audioplayer_1590268707_0914d05e11_PlaylistManager.isSaving(app()));
        Playlist loaded = Audioplayer_1590268707_0914d05e11_PlaylistManager.getCurrentPlaylist();
        assertEquals("walks", loaded.playlistId);
    }
}
