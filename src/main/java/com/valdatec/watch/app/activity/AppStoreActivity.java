package com.valdatec.watch.app.activity;

import android.app.Activity;
import android.content.Intent;

/**
 * 应用商店: the store's list pages (e.g. the user's favourites) in the same WebView screen as an
 * app's page, so a package offered there installs on the watch the same way.
 */
public class AppStoreActivity extends WebAppInfoActivity {

    /**
     * @param url ends with the "type=" query parameter
     * @param tab the current tab of My watch (0 faces, 1 apps); the store type is tab + 1
     */
    public static void jump2Favorite(Activity activity, String url, int tab) {
        Intent intent = new Intent(activity, AppStoreActivity.class);
        // Appended as a number, e.g. tab 1 (apps) gives "...type=2". The url must already end with
        // "type=".
        intent.putExtra(EXTRA_URL, url + (tab + 1));
        activity.startActivity(intent);
    }
}
