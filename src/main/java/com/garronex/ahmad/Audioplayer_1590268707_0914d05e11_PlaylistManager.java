/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process listeners through LocalBroadcastManager intents whose
 * actions share one prefix. Every step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding helpers can report
 * progress without a service instance. The loaded or expanded playlist is kept in a static field
 * that expand and save read, so those requests only have something to work on after a successful
 * load or a setCurrentPlaylist call. Cancel requests are caught in onStartCommand on the main
 * thread and flag the running loader or expander.
 */
package com.garronex.ahmad;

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

public class Audioplayer_1590268707_0914d05e11_PlaylistManager extends IntentService {
    private static final String ACTION = "com.example.audioapp.Audioplayer_1590268707_0914d05e11.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION + "action.LOAD";
    private static final String ACTION_SAVE = ACTION + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION + "action.EXPAND";

    private static final String PLAYLIST_LOADED = ACTION + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED = ACTION + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = ACTION + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = ACTION + "broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_MANAGER_PREFS = "com.example.audioapp.Audioplayer_1590268707_0914d05e11.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Written on the worker thread and read from main-thread callbacks such as onDestroy, hence
     * volatile; broadcastError copies its name into the error intent, so it has to be set before
     * each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and save; onStartCommand and onDestroy mark it CANCELLED from the main
     * thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set once a cancel request arrives and never cleared within this instance, so every later
     * load or expand on the same instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives each service instance; a successful load or expand stores
     * it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1590268707_0914d05e11_PlaylistManager() {
        super(Audioplayer_1590268707_0914d05e11_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started through this
     * intent accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590268707_0914d05e11_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load was cancelled, failed, found a stale file or threw. In each of
     * these cases except cancellation, the status records the reason (ERROR_LOADING when FAILED).
     * For example, with a max age of 86400000 ms, a file modified 90000000 ms ago is STALE. A negative
     * age means a future timestamp and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        IOException error = null;
        try {
            // Taken before loading starts, so the file age is measured against the moment the load
            // began.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled()
                    && playlistLoader.state != Playlist.PlaylistFile.FileLoadState.FAILED) {
                long fileAge = now - playlistLoader.lastModified;
                // A max age of zero or less skips the age test entirely.
                if (maxAgeMillisecs <= 0L || (fileAge >= 0L && fileAge <= maxAgeMillisecs)) {
                    playlist = new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent stores and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }
            else if (playlistLoader.state == Playlist.PlaylistFile.FileLoadState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch(FileNotFoundException fileNotFoundException) {
            error = fileNotFoundException;
        }
        catch(IOException ioException) {
            error = ioException;
        }
        if (error != null) {
            // A missing file gets its own status and no stack trace; any other I/O error is logged
            // and reported as ERROR_LOADING.
            if (error instanceof FileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            else {
                error.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            // putStatus writes the enum name(), which valueOf maps back to the same constant.
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action and broadcast string in this class begins with this prefix, letting other
     * components recognise them without access to the private constants.
     */
    public static String getActionPrefix() {
        return ACTION;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        IOException error = null;
        // A null playlist, a null filename or an empty filename skip the write and fall through to
        // ERROR_SAVING, with an error broadcast carrying whatever filename was given.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saver becomes the current loader; onDestroy leaves it alone while the status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            try {
                playlistLoader.save(this, filename);
                saved = true;
            }
            catch(IOException ioException) {
                error = ioException;
            }
        }
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        else {
            if (error != null) {
                error.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Both the field and the preference are updated, so in-service checks and the static query
     * helpers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREF, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String pref, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(pref, status.name());
                // commit writes synchronously, so a getStatus call made right afterwards sees the
                // new value.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was set last, which is why each caller sets the failure status
        // first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving; an expand request may be
        // followed by a save of its result.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every handled request may broadcast, and onCreate runs before any
        // request is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted; otherwise a pending or running load is flagged
        // CANCELLED, and the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null
                    && (playlistLoader.state == Playlist.PlaylistFile.FileLoadState.PENDING
                    || playlistLoader.state == Playlist.PlaylistFile.FileLoadState.RUNNING)) {
                playlistLoader.state = Playlist.PlaylistFile.FileLoadState.CANCELLED;
            }
        }
        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day count as stale; createLoadIntent
                // always sets 0, which disables the check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first, so a playlist loaded just before a cancel
                    // arrived is not stored or announced as loaded, and CANCELLED_LOADING is
                    // reported instead.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver calling
                        // getCurrentPlaylist gets this playlist.
                        currentPlaylist = loadedPlaylist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the failure, for example STALE, NOT_FOUND or
                        // ERROR_LOADING as set in loadPlaylist.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
                else {
                    // A missing or empty filename fails without touching the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist stored by a previous load or setCurrentPlaylist.
                Playlist expandingPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (expandingPlaylist != null) {
                    // Kept so the error broadcasts after the expander has run can still name the
                    // source playlist.
                    String savedPlaylistId = expandingPlaylist.playlistId;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the follow-up save even when the extra asks for
                    // it.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this point skips expansion altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.playlistId);
                    }
                    else {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    expandingPlaylist.playlistId, expandingPlaylist.title);
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expander takes the source playlist's path, name, category and
                            // sort order before expanding.
                            playlistExpander.path = expandingPlaylist.path;
                            playlistExpander.name = expandingPlaylist.name;
                            playlistExpander.category = expandingPlaylist.category;
                            playlistExpander.sortOrder = expandingPlaylist.sortOrder;
                            // Each resource ID names a string array; the four arrays are handed to
                            // expand, whose result is then built into the expanded Playlist.
                            expandedPlaylist = playlistExpander.expand(
                                    filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                    // The expander may have been cancelled from onStartCommand while expand was
                    // running.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed expandingPlaylist, the playlist read before
                        // expansion, and currentPlaylist is swapped only afterwards.
                        AudioService.onPlaylistExpanded(expandingPlaylist);
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                        broadcastManager.sendBroadcast(localIntent);
                        // The save runs after the expanded broadcast and sends its own saved or
                        // error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, savedPlaylistId);
                    }
                }
                else {
                    // No playlist is stored, so there is nothing to expand and no ID to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before the intent is queued, so a
        // cancel reaches a load or expand still running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.FileLoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service also leads to onDestroy, which repeats the cancellation of
                // pending work.
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, so it is queued and later ignored by
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
