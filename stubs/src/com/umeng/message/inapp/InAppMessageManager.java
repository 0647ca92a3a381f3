// Stand-in for Umeng in-app messaging's InAppMessageManager: it only keeps the settings that
// UmengSplashMessageActivity reads (no in-app messages are fetched or shown).
package com.umeng.message.inapp;

import android.content.Context;

public class InAppMessageManager {

    private static InAppMessageManager instance;

    String mainActivityPath;
    boolean debugMode;

    private InAppMessageManager() {
    }

    public static synchronized InAppMessageManager getInstance(Context context) {
        if (instance == null) {
            instance = new InAppMessageManager();
        }
        return instance;
    }

    public void setInAppMsgDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /** Full class name of the activity the splash opens when it is done. */
    public void setMainActivityPath(String mainActivityPath) {
        this.mainActivityPath = mainActivityPath;
    }
}
