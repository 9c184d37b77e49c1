package com.garronex.ahmad;

/**
 * One entry of an AudioCacheMap: where its file is, whether that file is downloaded, and the
 * status and progress of its download.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * Empty rather than null until a path is set.
     */
    public String path = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    /**
     * An item that is in no map, for callers that have no cache to ask.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
