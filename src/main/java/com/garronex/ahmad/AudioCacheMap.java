/*
 * Keeps per-URI download records in insertion order, bounded by a capacity. Inserting past the
 * capacity drops the eldest record, and if that record's file was downloaded, the file is deleted
 * in the background and the result goes to the MapListener. Writes create a record on first use,
 * while reads of an unknown URI return a detached empty item. Only URI, path and downloaded flag
 * survive a write/read round trip; status and progress do not.
 */
package com.garronex.ahmad;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache items by URI, eldest first. Past its capacity the eldest item is dropped and its
 * downloaded file deleted. It is written to and read from a stream as one line an item:
 * URI, path and downloaded flag, separated by tabs.
 */
public class AudioCacheMap {

    /**
     * Called on the main thread by FileDeleter's callback once a deletion caused by eviction
     * finishes.
     */
    public interface MapListener {
        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * Holds nothing: with no capacity, every item put in is dropped at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * May be null; eviction deletions still run but go unreported.
     */
    MapListener mapListener;
    /**
     * setStatus invokes it after releasing the lock, so it may call back into this map.
     */
    AudioCacheApi.StatusListener statusListener;

    private final int capacity;
    /**
     * The default LinkedHashMap keeps insertion order, so reads never refresh an item's age. With
     * capacity 2, a third URI makes size 3 > 2 and the first URI is removed.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity)
                return false;
            // An item that was never downloaded is dropped without touching disk.
            if (eldest.getValue().downloaded)
                deleteFile(eldest.getKey(), eldest.getValue().path);
            return true;
        }
    };

    public AudioCacheMap(int capacity, MapListener mapListener) {
        this.capacity = capacity;
        this.mapListener = mapListener;
    }

    private void deleteFile(final String fromUri, final String path) {
        // The URI and path are captured because the item is already gone from the map when the
        // callback runs.
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onComplete(boolean successful) {
                if (mapListener != null)
                    mapListener.onFileDeleted(fromUri, path, successful);
            }
        }).execute(path);
    }

    /**
     * The item for the URI, added when it is not in the map yet.
     */
    private CacheItem item(String fromUri) {
        // Callers hold the map's lock. Inserting can evict the eldest item; with capacity 0 the
        // new item is evicted at once, so writes to it are lost, as with EMPTY.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Unknown URIs get a new detached item rather than null; changing that item does not alter
        // the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    /**
     * A path in the cache folder named after the last segment of the URI's path.
     */
    public String createPath(String fromUri) {
        return new File(getDirectory(), Uri.parse(fromUri).getLastPathSegment()).getPath();
    }

    public synchronized String getFileName(String fromUri) {
        // An unknown URI has path "", which yields the name "".
        return new File(getPath(fromUri)).getName();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            // The comparison and the assignment share one lock, so two callers cannot both see the
            // same old status; setting DOWNLOADING twice reports once.
            CacheItem item = item(fromUri);
            changed = item.status != status;
            item.status = status;
        }
        if (changed && statusListener != null)
            statusListener.onStatusChanged(fromUri, status);
    }

    public synchronized void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    public void setProgress(String fromUri, int progress, CacheItem.Status status) {
        // Progress is stored first, so a listener told of the new status can already read the new
        // progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /**
     * Takes in every item of the other map; an item of the same URI is replaced.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map is snapshotted under its own lock and copied under this one, so the two
        // locks are never held together. Both maps then hold the same CacheItem objects. A
        // replaced key keeps its old place in insertion order, while new keys can evict this map's
        // eldest items.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    synchronized void write(OutputStream out) throws IOException {
        // The stream is flushed but left open for the caller to close.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.path + "\t" + item.downloaded + "\n");
        }
        writer.flush();
    }

    synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // A limit of -1 keeps trailing empty fields, so "uri\t\tfalse" still splits into three
            // fields with an empty path.
            String[] fields = line.split("\t", -1);
            // Lines before the bad one have already been applied to the map.
            if (fields.length != 3)
                throw new IOException("Not a cache line: " + line);
            CacheItem item = item(fields[0]);
            item.path = fields[1];
            // Anything other than "true", ignoring case, reads as false.
            item.downloaded = Boolean.parseBoolean(fields[2]);
        }
    }
}
