// Stand-in for Umeng in-app messaging's UmengSplashMessageActivity: no splash message is shown.
// onCreate asks the subclass's onCustomPretreatment(); true means the subclass has handled the
// start itself, false (the default) lets the splash go on: it opens the activity set with
// InAppMessageManager.setMainActivityPath and finishes.
package com.umeng.message.inapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class UmengSplashMessageActivity extends Activity {
    private static final String TAG = "UmengSplash(stand-in)";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (onCustomPretreatment()) {
            return;
        }
        String path = InAppMessageManager.getInstance(this).mainActivityPath;
        if (path == null) {
            Log.w(TAG, "no main activity path set");
        } else {
            Intent intent = new Intent();
            intent.setClassName(this, path);
            startActivity(intent);
        }
        finish();
    }

    /** Returns true when the subclass handles what follows the splash itself. */
    public boolean onCustomPretreatment() {
        return false;
    }
}
