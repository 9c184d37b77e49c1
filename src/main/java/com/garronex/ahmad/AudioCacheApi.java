package com.garronex.ahmad;

/**
 * What a bound caller of the audio cache can listen to: a status change of any cache item.
 */
public interface AudioCacheApi {

    interface StatusListener {
        /**
         * Called only when the new status differs from the item's old one, so setting the same
         * status twice calls it once.
         */
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);
}
