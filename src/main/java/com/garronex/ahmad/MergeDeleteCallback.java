/*
 * Receives the result of deleting a merged cache file for mergeCache() and ignores it, keeping the
 * service and path it was given.
 */
package com.garronex.ahmad;

final class MergeDeleteCallback implements FileDeleter.DeleteCallback {

    final String path;
    final AudioCacheService service;

    MergeDeleteCallback(AudioCacheService service, String filePath) {
        this.service = service;
        path = filePath;
    }

    @Override
    public final void onComplete(boolean successful) {
        // no broadcast
    }
}
