package com.ralnevel.albaloly;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the result to its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false if the file is absent or cannot be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread.
        callback.onResult(deleted);
    }
}
