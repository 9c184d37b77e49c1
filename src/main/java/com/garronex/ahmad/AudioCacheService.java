/*
 * Runs an Android service, both started and bound, that keeps an in-memory map from audio URIs to
 * cached files. It drives separate helper services through intents and reads their replies as
 * local broadcasts. Downloads go to FileDownloader. Its replies reach FileDownloaderReceiver,
 * which updates the map, the pending set and the foreground progress notification, and passes
 * results for a non-current cache file to AudioCacheUpdater. Cache files are read by
 * AudioCacheLoader and written by AudioCacheSaver; loadingFilename and savingFilename record the
 * request in flight, and the receivers compare each reply's filename against them. Maps are shared
 * across instances through a static registry keyed by filename, and each outcome is rebroadcast
 * locally for clients.
 */
package com.garronex.ahmad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Optional outside listener; itemListener calls it after each status broadcast, and it may
     * stay null.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Both are wall-clock milliseconds starting at zero. hasChanges() is true when a status
     * change, load or merge was stamped after the last SAVED reply.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Filename of the load started by loadFile() and not yet answered. The loader receiver sets it
     * back to empty when the matching reply arrives.
     */
    private String loadingFilename;
    /**
     * A filename waiting for the current save to end; each saver reply for the save in flight
     * passes it to loadFile() and clears it.
     */
    private String queuedFilename = "";
    /**
     * Filename of the save in flight; startSaver() drops a second request for the same name until
     * a saver reply clears it.
     */
    private String savingFilename;
    /**
     * Name of the cache file whose map is in cache. startDownload() stamps it on each download so
     * that replies can be matched to it later.
     */
    String currentFilename = "";

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs with a download started here or reported as downloading. The field is null rather than
     * an empty set when there are none, so reads go through isPending().
     */
    private Set<String> pendingUrls;
    /**
     * Counts showForegroundNotification() calls not yet matched by finishDownload(); the
     * foreground notification is removed when it falls to zero.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Set in onCreate(); every broadcast helper and receiver registration uses it, so none of them
     * may run before the service is created.
     */
    LocalBroadcastManager broadcastManager;

    // Cache maps registered by filename, shared by all service instances.
    private static Map<String, AudioCacheMap> mapRegistry;

    /**
     * Given to every map this service creates or adopts; it turns each file-deletion result into a
     * DELETED or an ERROR broadcast.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted)
                broadcastDeleted(fromUri, toPath);
            else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Created during field initialization. Fields initialize in declaration order, so mapListener
     * is already assigned here, and getCacheCapacity() is static so it can be called this early.
     * onCreate() replaces this map if it is null or the shared EMPTY map, and then attaches
     * itemListener.
     */
    AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), mapListener);

    /**
     * Attached as the active map's statusListener. Each item status change stamps lastChangeTime,
     * which makes hasChanges() true for the next save, then broadcasts STATUS_CHANGE and finally
     * forwards to the outside listener if one is set.
     */
    private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (AudioCacheService.this.statusListener != null)
                statusListener.onStatusChanged(fromUri, status);
        }
    };

    @Override
    public void setStatusListener(AudioCacheApi.StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Fixed capacity of 1024 passed to every map this service constructs.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Shows a notification whenever a new download begins.
     *
     * @param notification The notification to show.
     */
    private void showForegroundNotification(Notification notification) {
        // Incremented before startForeground, so each call must be balanced by one
        // finishDownload(). Reusing the same notification id replaces the shown notification
        // rather than adding a second one.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Starts AudioCacheUpdater to record fromUri as downloaded at toPath inside the cache file
     * cacheFilename. Does nothing unless all three strings are non-empty.
     */
    private void startUpdater(String cacheFilename, String fromUri, String toPath, Intent intent) {
        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                fromUri != null && !fromUri.isEmpty() &&
                toPath != null && !toPath.isEmpty()) {

            Intent updaterIntent = new Intent("com.example.audio.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);

            // Copies the downloader's extras first, so AUTOPLAY and AUTOPLAY_INTENT travel with
            // the request; the three puts below then override any extras of the same name.
            if (intent != null)
                updaterIntent.putExtras(intent.getExtras());

            updaterIntent.putExtra("com.example.audio.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updaterIntent.putExtra("com.example.audio.extra.KEY", fromUri);
            updaterIntent.putExtra("com.example.audio.extra.PATH", toPath);
            // ContextCompat calls startForegroundService on Android O and later and startService
            // before that.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /* Records in shared preferences that the given cache file is no longer
     * available.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Stores notfound_<filename> = true in a private preferences file named after this
            // class; for example, a.cache sets notfound_a.cache. apply() writes asynchronously,
            // and a null or empty filename is ignored.
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Builds the builder once, on channel audio_cache, which onCreate() creates on Android O and
     * later. Callers change the content text and progress on this same instance, so values set by
     * one call remain in later notifications unless overwritten; startDownload() resets the text
     * but not the progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores a duplicate add, so a URI appears once however many DOWNLOADING replies
     * arrive for it.
     */
    private void addPending(String url) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    /**
     * Drops the set once it is empty, returning pendingUrls to its null state.
     */
    private void removePending(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty())
                pendingUrls = null;
        }
    }

    /**
     * Decrements the download count. When it reaches zero, saves the map if it changed and removes
     * the foreground notification. The clamp matters when a URI is finished twice: a count of 1
     * becomes 0 and then -1, which is reset to 0, so the next download's single finish can still
     * bring the count back to zero.
     */
    private void finishDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            if (activeDownloads < 0)
                activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Folds a loaded older cache file into the active map. The map registered under filename takes
     * in the current entries, becomes cache and is registered under currentFilename. The old file
     * is then deleted, marked not found and removed from the registry. Returns false for an empty
     * name, for the current name, or when no map is registered under the name.
     */
    private boolean mergeCache(String filename) {
        boolean merged = false;
        if (filename != null && filename.length() > 0 &&
                !filename.equals(currentFilename)) {
            AudioCacheMap oldCache = getMap(filename);
            if (oldCache != null) {
                oldCache.mapListener = mapListener;
                oldCache.statusListener = itemListener;
                // Skips the merge when both are the same object, so a map is never merged into
                // itself.
                if (oldCache != cache && cache != null)
                    oldCache.mergeFrom(cache);
                cache = oldCache;
                // After this, getMap(currentFilename) returns the merged map; an empty
                // currentFilename is ignored by registerMap().
                registerMap(currentFilename, cache);
                final File cacheFile = getFileStreamPath(filename);
                final String cachePath = cacheFile.getAbsolutePath();
                // Delete the merged cache file; the result is ignored.
                if (cacheFile.exists())
                    new FileDeleter(new MergeDeleteCallback(this, cachePath)).execute(cachePath);
                markNotFound(this, filename);
                // mapRegistry cannot be null here, because getMap() just returned a map from it.
                mapRegistry.remove(filename);
                merged = true;
            }
        }
        return merged;
    }

    /**
     * Registers toCache under filename before starting AudioCacheSaver, so the map can be looked
     * up by that name. A request for the name already being saved is dropped until a SAVED,
     * CANCELLED or ERROR reply clears savingFilename.
     */
    private void startSaver(String filename, AudioCacheMap toCache) {
        if (filename != null && filename.length() > 0 &&
                toCache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerMap(filename, toCache);
            intent.putExtra("com.example.audio.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(
                    AudioCacheService.this, intent);
        }
    }

    /**
     * Saves the active map under any filename, current or not; the same guards as startSaver()
     * apply.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Saves under currentFilename only when something changed after the last SAVED reply; an empty
     * currentFilename makes startSaver() do nothing.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Makes newCacheFilename current. With no registered map, it starts a fresh empty map,
     * registers it under the name and asks the loader to fill it. Otherwise it adopts the
     * registered map and attaches this service's listeners; after a load (fromLoad) it also merges
     * the previously active map into it. currentFilename is updated last in both cases.
     */
    final void switchCurrent(String newCacheFilename, boolean fromLoad) {
        AudioCacheMap newCache = getMap(newCacheFilename);
        if (newCache == null) {
            cache = new AudioCacheMap(getCacheCapacity(), mapListener);
            cache.statusListener = itemListener;
            registerMap(newCacheFilename, cache);
            loadFile(newCacheFilename);
        }
        else {
            newCache.mapListener = mapListener;
            newCache.statusListener = itemListener;
            if (fromLoad) {
                if (cache != null && newCache != cache)
                    newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFilename = newCacheFilename;
    }

    /**
     * Registers a map so that it can be retrieved by the map's filename.
     *
     * @param filename The cache filename.
     * @param map The map to register.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        // A null map removes the entry, since ConcurrentHashMap rejects null values. Null or empty
        // filenames are ignored.
        if (filename != null && filename.length() > 0) {
            // Created on first registration and held statically, so every instance of the service
            // sees the same maps.
            if (mapRegistry == null)
                mapRegistry = new ConcurrentHashMap<>();
            if (map != null)
                mapRegistry.put(filename, map);
            else mapRegistry.remove(filename);
        }
    }

    /**
     * Retrieves a map by its filename.
     *
     * @param filename The filename of the map being retrieved.
     *
     * @return The map, if found, or null.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap map = null;
        // Also returns null before anything has been registered.
        if (filename != null && filename.length() > 0 && mapRegistry != null) {
            map = mapRegistry.get(filename);
        }
        return map;
    }

    /**
     * Sends the enum constant's name rather than the enum itself, so a receiver can rebuild it
     * with CacheItem.Status.valueOf.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.audio.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.audio.extra.STATUS", status.name());
        statusIntent.putExtra("com.example.audio.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Sent for a load or save that the helper service cancelled, naming the cache file.
     */
    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.example.audio.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.example.audio.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE extra. A receiver can tell it from
     * broadcastErrorMessage() by the missing message.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.audio.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.audio.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.audio.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.audio.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.example.audio.extra.FILE", uri);
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.example.audio.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.example.audio.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.example.audio.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.example.audio.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.example.audio.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.example.audio.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent alreadyIntent = new Intent();
        alreadyIntent.setAction("com.example.audio.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyIntent.putExtra("com.example.audio.extra.FROM_URI", fromUri);
        alreadyIntent.putExtra("com.example.audio.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(alreadyIntent);
    }

    /**
     * Sent after a cache file has been switched to or merged in, naming that file.
     */
    final void broadcastLoaded(String fromFile) {
        Intent loadIntent = new Intent();
        loadIntent.setAction("com.example.audio.AudioCache.broadcast.LOADED");
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra("com.example.audio.extra.FILENAME", fromFile);
        broadcastManager.sendBroadcast(loadIntent);
    }

    /**
     * Returns the text after the last '/', or after the last '\\' when there is no '/'. For
     * example, "/data/cache/a1.mp3" gives "a1.mp3". A name with neither separator is returned
     * unchanged, and null gives an empty string.
     */
    private static String baseName(String path) {
        if (path == null)
            return "";
        int off = path.lastIndexOf('/');
        if (off < 0)
            off = path.lastIndexOf('\\');
        if (off >= 0) {
            path = path.substring(off + 1);
        }
        return path;
    }

    /**
     * Safe to call with a null key or before any URI has been added.
     */
    final boolean isPending(String key) {
        return (pendingUrls != null && key != null && pendingUrls.contains(key));
    }

    /**
     * False at start, since both times are zero, and false again after each SAVED reply until the
     * next stamped change.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Queues an audio file for downloading.
     *
     * @param fromUri The audio file to download.
     *
     * @return If the file has been queued. Similar to startDownload() but
     *         with no options to set.
     */
    public final boolean queueDownload(String fromUri) {
        // Same as startDownload() with no overwrite, no autoplay and no pending intent.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true if the URI is already pending, already downloaded with its file present, or
     * queued now. The foreground notification is shown only for a download queued now, which
     * finishDownload() then ends.
     */
    public final boolean startDownload(String fromUri, boolean overwrite,
                                       boolean autoplay, PendingIntent pending) {
        boolean queued = false;
        // A URI that is already pending counts as queued, and no second download is started for
        // it.
        if (isPending(fromUri))
            queued = true;
        else {
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                boolean download = true;
                // Without overwrite, an item marked downloaded whose file still exists is set
                // READY and announced as ALREADY_IN_CACHE. If the file is missing, control falls
                // through to a fresh download.
                if (!overwrite && cache.isDownloaded(fromUri)) {
                    String toPath = cache.getPath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        download = false;
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        queued = true;
                    }
                }
                if (download) {
                    // With no connectivity nothing is queued, the status is left unchanged and
                    // false is returned.
                    if (ConnectivityUtil.isAvailable()) {
                        Notification n = getNotificationBuilder().setContentText("").build();
                        // Raises the foreground count before the downloader starts, so any reply
                        // calling finishDownload() finds it already counted.
                        showForegroundNotification(n);
                        cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                        // Creates the cache directory if it is missing before a path inside it is
                        // assigned.
                        new File(cache.getDirectory()).mkdirs();
                        String toPath = cache.createPath(fromUri);
                        cache.setPath(fromUri, toPath);
                        Intent serviceIntent = new Intent(this, FileDownloader.class);
                        serviceIntent.putExtra("com.example.audio.extra.FROM_URI", fromUri);
                        // TO_PATH is read back from the map, so it is exactly the path setPath()
                        // just stored.
                        serviceIntent.putExtra("com.example.audio.extra.TO_PATH", cache.getPath(fromUri));
                        serviceIntent.putExtra("com.example.audio.extra.ACCEPT_HEADER", "audio/*");
                        serviceIntent.putExtra("com.example.audio.extra.AUTOPLAY", autoplay);
                        // The cache file active now travels with the download, so replies arriving
                        // after a switch of file can be told apart and sent to the updater.
                        serviceIntent.putExtra("com.example.audio.extra.AUDIO_CACHE_FILENAME",
                                currentFilename);
                        serviceIntent.putExtra("com.example.audio.extra.TIMESTAMP", System.currentTimeMillis());
                        if (pending != null)
                            serviceIntent.putExtra("com.example.audio.extra.AUTOPLAY_INTENT", pending);
                        serviceIntent.putExtra("com.example.audio.extra.OVERWRITE", false);
                        ArrayList<String> unacceptable = new ArrayList<>();
                        unacceptable.add("text/html");
                        serviceIntent.putStringArrayListExtra(
                                "com.example.audio.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                        startService(serviceIntent);
                        // Marking the URI pending makes a repeat request return early at the
                        // isPending() check.
                        addPending(fromUri);
                        queued = true;
                    }
                }
            }
        }
        return queued;
    }

    /**
     * Returns the cache item for the given URI.
     *
     * @param fromUri The URI used as the key into the cache.
     *
     * @return The cache item.
     */
    public final CacheItem getItem(String fromUri) {
        // Each read accessor below falls back to an empty value when cache is null, which is the
        // state after onDestroy().
        return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isInCache(String fromUri) {
        return (cache != null) ? cache.hasItem(fromUri) : false;
    }

    public final String getCachePath() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    public final boolean isCached(String fromUri) {
        return (cache != null) ? cache.isDownloaded(fromUri) : false;
    }

    public final String getItemFileName(String fromUri) {
        return (cache != null) ? cache.getFileName(fromUri) : "";
    }

    public final String getItemPath(String fromUri) {
        return (cache != null) ? cache.getPath(fromUri) : "";
    }

    /**
     * Persistence is stored as the item's downloaded flag.
     */
    public final void setItemPersistent(String fromUri, boolean persistent) {
        if (cache != null) {
            cache.setDownloaded(fromUri, persistent);
        }
    }

    public final void setItemProgress(String fromUri,
                                      int progress, CacheItem.Status status) {
        // The map applies the progress and status; calls made after onDestroy() do nothing.
        if (cache != null)
            cache.setProgress(fromUri, progress, status);
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (cache != null)
            cache.setProgress(fromUri, progress);
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(fromUri, status);
    }

    /**
     * Returns true for any item marked downloaded, whether or not it has a path or an existing
     * file, and false without connectivity. An existing file is deleted through FileDeleter, and
     * the map is updated in its callback. A missing file just clears the downloaded flag and sets
     * READY, with no DELETED broadcast.
     */
    public final boolean deleteItem(String fromUri) {
        boolean handled = false;
        if (cache != null && fromUri != null && fromUri.length() > 0 &&
                ConnectivityUtil.isAvailable()) {
            if (cache.isDownloaded(fromUri)) {
                final String path = cache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onComplete(boolean successful) {
                                // On success the item stays in the map, marked not downloaded and
                                // READY; on failure it is left unchanged and an error naming the
                                // path is broadcast.
                                if (successful) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Starts AudioCacheLoader for filename unless that name is already loading. Once its load is
     * under way, the name is also cleared from queuedFilename.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.audio.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Handles loader replies. LOADED either merges an older file (MERGE_AND_DELETE) or switches to
     * the loaded file. CANCELLED, FILE_NOT_FOUND and ERROR for the load in flight are rebroadcast
     * and clear loadingFilename. For a merge load, a missing file is recorded as not found and an
     * error is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.audio.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean loadOlderVersion = intent.getBooleanExtra(
                            "com.example.audio.extra.MERGE_AND_DELETE", false);
                    // A MERGE_AND_DELETE load is folded into the current cache rather than
                    // switched to, and loadingFilename is left unchanged; any other load this
                    // service asked for becomes current.
                    if (loadOlderVersion) {
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                        // fromLoad is true, so the previously active map's entries are merged into
                        // the newly loaded one.
                        switchCurrent(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        // Stamping a change makes the next saveIfChanged() write the combined map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.audio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audio.extra.FILENAME");
                // Cancellations for anything other than the load in flight are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.audio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.audio.extra.FILENAME");
                boolean loadOlderVersion = intent.getBooleanExtra(
                        "com.example.audio.extra.MERGE_AND_DELETE", false);
                if (loadOlderVersion) {
                    // A missing older file is only recorded in preferences; no error is broadcast
                    // for it.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null &&
                        filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.example.audio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.audio.extra.FILENAME");
                boolean loadOlderVersion = intent.getBooleanExtra(
                        "com.example.audio.extra.MERGE_AND_DELETE", false);
                // Errors while loading an older file for merging produce no broadcast.
                if (!loadOlderVersion) {
                    if (filename != null &&
                            filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies for the save in flight and ignores those for other names. SAVED stamps
     * lastSaveTime and rebroadcasts SAVED; CANCELLED and ERROR are rebroadcast. Each one clears
     * savingFilename and then starts any queued load, so a load that waited for the save runs
     * after it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping the save time makes hasChanges() false until the next change is
                    // stamped.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.audio.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.audio.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // loadFile() clears queuedFilename when it matches. The reset below also
                        // covers a queued name equal to loadingFilename, which loadFile() skips
                        // without clearing.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.audio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.audio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater replies for downloads recorded in another cache file. SAVED fires the
     * autoplay intent carried in its extras and broadcasts DOWNLOADED. For a URI still pending it
     * also ends that download's foreground count; CANCELLED and ERROR do that and nothing else.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.audio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audio.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.audio.extra.PATH");
                    if (intent.getBooleanExtra("com.example.audio.extra.AUTOPLAY", false)) {
                        PendingIntent pending = intent.getParcelableExtra(
                                "com.example.audio.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the pending intent was cancelled; ignore
                            }
                        }
                    }
                    // When the updater was started by FileDownloaderReceiver, the key was already
                    // removed from the pending set there, so this branch runs only if the URI
                    // became pending again in between.
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        finishDownload();
                    } else broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.example.audio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audio.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            } else if ("com.example.audio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audio.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }


    /**
     * Handles downloader replies. A reply for another cache file is still applied to the active
     * map when the map already holds the key. DOWNLOADED marks the item, fires autoplay,
     * broadcasts and ends the foreground count, and for a non-current file also starts the
     * updater. PROGRESS refreshes the notification. CANCELLED and ERROR set the status and release
     * the pending URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String key;
            String cacheFilename = intent.getStringExtra("com.example.audio.extra.AUDIO_CACHE_FILENAME");
            // Compares against the filename stamped in startDownload(). After a switch of cache
            // file, replies for earlier downloads are not current, and a missing filename is never
            // current.
            boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentFilename));
            if ("com.example.audio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.example.audio.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (isCurrent || cache.hasItem(key))) {
                    String toPath = intent.getStringExtra("com.example.audio.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Adding again is harmless because the set ignores duplicates, and it also
                    // marks a URI whose download was not queued by startDownload() on this
                    // instance.
                    addPending(key);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.audio.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.audio.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.example.audio.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.example.audio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.example.audio.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.hasItem(key)) {
                        String toPath = intent.getStringExtra("com.example.audio.extra.TO_PATH");
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // A download for another cache file is announced, with its autoplay, when
                        // the updater echoes it below.
                        boolean echoed = !isCurrent && cacheFilename != null && !cacheFilename.isEmpty();
                        // For example, with b.cache current and a reply stamped a.cache whose key
                        // b also holds, the map is updated here while autoplay and the DOWNLOADED
                        // broadcast are left to the updater, so neither is sent twice.
                        if (!echoed && intent.getBooleanExtra("com.example.audio.extra.AUTOPLAY", false)) {
                            PendingIntent pending = intent.getParcelableExtra(
                                    "com.example.audio.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the pending intent was cancelled; ignore
                                }
                            }
                        }
                        // Read before removePending() clears the key; it decides whether this
                        // reply ends a counted foreground download.
                        boolean fromDownload = isCurrent || isPending(key);
                        removePending(key);
                        if (!echoed)
                            broadcastDownloaded(key, toPath);
                        if (fromDownload)
                            finishDownload();
                    }
                    if (!isCurrent) {
                        // The download belongs to another cache file; let the
                        // updater record it there.
                        String toPath = intent.getStringExtra("com.example.audio.extra.TO_PATH");
                        // Runs whether or not the active map held the key, so the other cache file
                        // is updated either way.
                        startUpdater(cacheFilename, key, toPath, intent);
                    }
                }
            }
            else if ("com.example.audio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.example.audio.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (isCurrent || cache.hasItem(key))) {
                    // Both default to 0 when missing. setProgress takes ints, so counts above
                    // Integer.MAX_VALUE wrap when cast.
                    long bytes = intent.getLongExtra("com.example.audio.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.audio.extra.TOTAL_BYTES", 0);
                    String filename = "";
                    String toPath = intent.getStringExtra("com.example.audio.extra.TO_PATH");
                    if (toPath != null) {
                        filename = baseName(toPath);
                    }
                    Notification n = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) bytes, false)
                            .build();
                    // Posting with the id used by startForeground() updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            else if ("com.example.audio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.example.audio.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (isCurrent || cache.hasItem(key))) {
                    cache.setStatus(key, CacheItem.Status.CANCELLED);
                    // Ends the foreground count for a current or pending download;
                    // finishDownload() clamps at zero if this reply has no matching start.
                    if (isCurrent || isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            } else if ("com.example.audio.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.example.audio.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (isCurrent || cache.hasItem(key))) {
                    cache.setStatus(key, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.audio.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is passed on; otherwise a generic
                    // ERROR without a message is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(key, errorMessage);
                    } else
                        broadcastError();
                    if (isCurrent || isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, since the receiver registrations below and every broadcast helper use
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Gives ConnectivityUtil the application context before startDownload() or deleteItem()
        // call isAvailable().
        ConnectivityUtil.setContext(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; the id audio_cache must match the one
        // used in getNotificationBuilder().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer has already built a map, so this replaces it only when it is null
        // or the shared EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheCapacity(), mapListener);
        }
        cache.statusListener = itemListener;
        // Each receiver is created and registered only while its field is null; onDestroy()
        // unregisters and nulls them, so a later onCreate() registers fresh ones.
        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.example.audio.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.audio.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.audio.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.audio.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.audio.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.audio.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.audio.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.audio.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.audio.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.audio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.audio.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.audio.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.audio.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.audio.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.audio.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before cache is nulled below, so no helper reply reaches them
        // with a null map.
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save pending changes before shutting down
        saveIfChanged();
        // Detaching the listeners keeps the map, which may remain in the static registry, from
        // calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.mapListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action, and actions not listed fall through with no effect.
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new start intents are pending.
        final String action = intent.getAction();
        if (action.equals("com.example.audio.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough.
        } else if (action.equals("com.example.audio.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.audio.extra.FILENAME");
            // An empty FILENAME defaults to currentFilename; if that is also empty, saveCache() or
            // loadFile() ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save is skipped when hasChanges() is false; without it
            // saveCache() is called whether or not anything changed.
            if (!intent.getBooleanExtra("com.example.audio.extra.ONLY_IF_CHANGED", false) ||
                    hasChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.example.audio.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.audio.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            loadFile(filename);
        }
        else if (action.equals("com.example.audio.AudioCache.action.SET_ITEM")) {
            // Not handled.
        }
        else if (action.equals("com.example.audio.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.audio.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.audio.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.audio.extra.AUTOPLAY", false);
            PendingIntent pending = intent.getParcelableExtra(
                    "com.example.audio.extra.AUTOPLAY_INTENT");
            // The extras mirror startDownload()'s parameters, and a missing AUTOPLAY_INTENT
            // arrives as null.
            startDownload(fromUri, overwrite, autoplay, pending);
        }
        else if (action.equals("com.example.audio.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.audio.extra.FROM_URI");
            // The result of deleteItem() is not used here.
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called when all clients have unbound from the service.
     *
     * @param intent The intent being used to unbind.
     *
     * @return True, so that onRebind() is called when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
