/*
 * Takes one path as the first execute() argument, deletes it on the worker thread and passes the
 * result to an optional callback.
 */
package com.mivorio.dev473014.app741298;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback on the main thread whether it worked.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Receives the outcome of the deletion.
     */
    public interface DeleteFileCallback {
        void onResult(boolean success);
    }

    private final DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // File.delete() throws no exception on failure; a missing file or a non-empty directory
        // just gives false.
        return Boolean.valueOf(new File(paths[0]).delete());
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success.booleanValue());
        }
    }
}
