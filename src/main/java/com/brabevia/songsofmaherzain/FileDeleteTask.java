/*
 * A one-shot AsyncTask. doInBackground deletes the first path it is given, and onPostExecute hands
 * the result to the callback on the UI thread.
 */
package com.brabevia.songsofmaherzain;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the UI thread, then tells the callback on it. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete returns false for a missing file or a failed delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleted(result);
    }
}
