// Stand-in for RxPermissions (tbruyelle, the RxJava 1 version): request() emits true when every
// permission is granted; otherwise it asks an Activity context for them and emits the grant
// state it reads right after asking (the user's answer is not waited for).
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import rx.Observable;
import rx.functions.Func0;

public class RxPermissions {
    private static final int REQUEST_CODE = 42;

    private final Context context;

    private RxPermissions(Context context) {
        this.context = context;
    }

    /** A new instance on each call, so the caller's own Activity is the one that asks. */
    public static RxPermissions getInstance(Context context) {
        return new RxPermissions(context);
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                // Only an Activity context asks here; the library asks from its own activity, so
                // any context can ask.
                if (!allGranted(permissions) && context instanceof Activity
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ((Activity) context).requestPermissions(permissions, REQUEST_CODE);
                }
                return Observable.just(allGranted(permissions));
            }
        });
    }

    private boolean allGranted(String[] permissions) {
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
