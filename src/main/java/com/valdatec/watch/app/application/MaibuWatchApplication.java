package com.valdatec.watch.app.application;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.litesuits.orm.LiteOrm;

import java.io.File;

/**
 * The application: holds the app context, the local database and the flags shared across screens.
 */
public class MaibuWatchApplication extends Application {

    private static final String DB_NAME = "maibu_watch.db";

    /**
     * The app's folder on external storage: downloaded apps and OS packages, and the log files.
     */
    public static String MaiBuWatch = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "MaiBuWatch";

    /**
     * Set in onCreate; null until the Application has been created.
     */
    public static LiteOrm liteOrm;

    /**
     * Set while ReqInstallApp still has rounds to send to the watch.
     */
    public static boolean isIntallApp = false;

    /**
     * Set while MainActivity shows the "turn Bluetooth on" tip.
     */
    public static boolean isShowTipsDialog = false;

    /**
     * The application context, so holding it statically keeps no activity alive.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // One shared database instance, file DB_NAME, for the whole process.
        liteOrm = LiteOrm.newSingleInstance(context, DB_NAME);
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Ends with a separator so a name can be appended directly, e.g. getLogFilePath() +
     * getLogFileName().
     */
    public static String getLogFilePath() {
        return MaiBuWatch + File.separator + "log" + File.separator;
    }

    public static String getLogFileName() {
        return "maibu_watch.log";
    }
}
