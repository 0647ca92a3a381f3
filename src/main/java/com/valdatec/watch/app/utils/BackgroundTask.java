package com.valdatec.watch.app.utils;

import android.app.Activity;

/**
 * Runs doInBackground on a worker thread, then onPostExecute on the activity's UI thread unless the
 * activity is finishing by then.
 */
public abstract class BackgroundTask {

    private final Activity activity;

    public BackgroundTask(Activity activity) {
        this.activity = activity;
    }

    public abstract void doInBackground();

    public abstract void onPostExecute();

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An exception here ends the thread, so onPostExecute then never runs.
                doInBackground();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the UI thread just before the callback; each execute() starts
                        // a new thread and none can be cancelled.
                        if (!activity.isFinishing()) {
                            onPostExecute();
                        }
                    }
                });
            }
        }).start();
    }
}
