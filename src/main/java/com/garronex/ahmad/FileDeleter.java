package com.garronex.ahmad;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells its callback, on the main thread, whether the
 * file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean successful);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted. Returns false for an absent file or a non-empty
        // directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // The callback must not be null; it runs on the main thread.
        callback.onComplete(deleted);
    }
}
