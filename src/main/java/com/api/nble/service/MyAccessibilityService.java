/*
 * Relays notifications to the BLE service by listening for notification-state-changed
 * accessibility events. For each event whose payload is a Notification, it starts LocalBleService
 * with an intent carrying the package name, ticker text and post time. onServiceConnected calls
 * setServiceInfo first, which narrows the subscribed events to notification changes.
 * onAccessibilityEvent still checks the event type and the payload class before forwarding.
 */
package com.api.nble.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class MyAccessibilityService extends AccessibilityService {
    private static final String TAG = "MyAccessibilityService";
    /**
     * Action set on every relay intent so LocalBleService can tell these starts apart from its
     * other start requests.
     */
    public static final String INTENT_NOTIFICATION = "com.api.nble.service.notification";
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        setServiceInfo();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.d(TAG, "onAccessibilityEvent() called with: event = [" + event + "]");
        // The type check stays because events of other types may still arrive.
        if(event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED){
            Parcelable data = event.getParcelableData();
            // getParcelableData can be null or another Parcelable, and instanceof is false for
            // both, so such events are dropped without forwarding.
            if(data instanceof Notification){
                Notification notification = (Notification) data;
                Log.i(TAG, "onAccessibilityEvent: packageName="+event.getPackageName());
                Log.i(TAG, "onAccessibilityEvent: getText="+event.getText());

                Intent intent = new Intent(MyAccessibilityService.this,LocalBleService.class);
                intent.setAction(INTENT_NOTIFICATION);
                intent.putExtra("pkg",event.getPackageName());
                // tickerText may be null, in which case the extra is present but null; "when" is
                // the notification's post time in epoch milliseconds.
                intent.putExtra("tickerText",notification.tickerText);
                intent.putExtra("when",notification.when);
                startService(intent);

            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    private void setServiceInfo(){
        final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Assigning eventTypes replaces the whole mask, so after this only notification state
        // changes are delivered.
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // Applies the configuration at runtime, replacing what the service was connected with.
        setServiceInfo(info);
    }
}
