/*
 * Stops the app by killing its own process through the platform's Process API.
 */
package com.valdatec.watch.app.utils;

import android.os.Process;

public class ActivityUtil {

    /**
     * Ends the app's process.
     */
    public static void AppExit() {
        Process.killProcess(Process.myPid());
    }
}
