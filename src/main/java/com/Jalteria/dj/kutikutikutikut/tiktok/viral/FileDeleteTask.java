package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells on the main thread whether it succeeded.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface OnDeletedListener {
        void onDeleted(boolean success);
    }

    private final OnDeletedListener listener;

    public FileDeleteTask(OnDeletedListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. Calling with no path throws. A missing file reports false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread.
        listener.onDeleted(success);
    }
}
