/*
 * Drives a music player by sending it broadcast intents with action strings that the player
 * listens for. Each transport call sends one broadcast through the context held by MusicControl
 * and returns at once, without waiting for or checking any effect.
 */
package com.api.nble.wtop.notify.music;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.api.nble.util.BtLogger;

public class KuGouMusicControl  extends MusicControl {
    public KuGouMusicControl(Context context) {
        super(context);
    }

    @Override
    public void actionPrevious() {
        // sendBroadcast does not report delivery, so if the player is absent or ignores the
        // action, nothing fails here.
        context.sendBroadcast(new Intent("com.kugou.android.music.musicservicecommand.previous"));
    }

    @Override
    public void actionNext() {
        context.sendBroadcast(new Intent("com.kugou.android.music.musicservicecommand.next"));
    }

    @Override
    public void actionPlayOrPause() {
        Intent intent = new Intent("com.kugou.android.music.musicservicecommand.togglepause");
        context.sendBroadcast(intent);
        // Only the toggle is logged, with the action string as the message, so the log shows the
        // exact command that was sent.
        BtLogger.i("actionPlayOrPause",intent.getAction());
    }
    private void sendMediaAction(Context context, int keyCode) {
        long eventtime = SystemClock.uptimeMillis();
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent keyEvent = new KeyEvent(eventtime, eventtime,
                KeyEvent.ACTION_DOWN, keyCode, 0);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        context.sendBroadcast(intent);
        intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        keyEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP,
                keyCode, 0);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        context.sendBroadcast(intent);
    }
}
