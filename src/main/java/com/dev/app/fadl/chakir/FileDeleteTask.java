/*
 * Deletes the given paths on an AsyncTask background thread and reports one combined success flag
 * on the main thread.
 */
package com.dev.app.fadl.chakir;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports whether all of them are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface ResultListener {
        void onResult(boolean success);
    }

    private final ResultListener listener;

    public FileDeleteTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as success. One failed delete makes the whole
            // result false, but the remaining files are still tried.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
