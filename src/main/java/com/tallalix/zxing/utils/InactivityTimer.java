package com.tallalix.zxing.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the scanner after five minutes without a scan, so an open camera does not drain the
 * battery. Every onActivity call starts the five minutes again.
 */
public class InactivityTimer {

    /**
     * 5 * 60 * 1000 = 300000 ms. The long factor keeps the product from being computed in int.
     */
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    /**
     * Bound to the main looper, so finish() runs on the UI thread whichever thread calls
     * onActivity.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            activity.finish();
        }
    };

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        onActivity();
    }

    public void onActivity() {
        // Removing first keeps at most one pending finish, so each call restarts the five minutes
        // instead of adding a second timer.
        handler.removeCallbacks(finishRunnable);
        handler.postDelayed(finishRunnable, INACTIVITY_DELAY_MS);
    }

    public void onPause() {
        handler.removeCallbacks(finishRunnable);
    }

    public void onResume() {
        onActivity();
    }

    public void shutdown() {
        handler.removeCallbacks(finishRunnable);
    }
}
