/*
 * Forwards each notification posted on the phone to LocalBleService as a started-service intent
 * with the INTENT_NOTIFICATION action and the extras "pkg", "tickerText" and "when". The other
 * callbacks only log and defer to the superclass.
 */
package com.api.nble.service;

import android.content.Intent;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.valdatec.watch.app.utils.Logger;

public class NLService extends NotificationListenerService {
    private static final String TAG = "NLService";
    public static final String INTENT_NOTIFICATION = "com.api.nble.service.notification";//通知

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Logger.d(TAG, "onListenerConnected() called with: " );
    }


    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        Logger.d(TAG, "onNotificationPosted() called with: sbn = [" + sbn + "]" );
        Intent i = new Intent(this,LocalBleService.class);
        i.setAction(INTENT_NOTIFICATION);
        i.putExtra("pkg",sbn.getPackageName());
        // tickerText can be null, so the extra may hold null.
        i.putExtra("tickerText",sbn.getNotification().tickerText);
        i.putExtra("when",sbn.getPostTime());
        startService(i);

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }


    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(TAG, "onBind() called with: intent = [" + intent + "]" );
        // The superclass binder is what the system uses to deliver notification callbacks, so the
        // super call must stay.
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d(TAG, "onUnbind() called with: intent = [" + intent + "]" );
        return super.onUnbind(intent);
    }
}
