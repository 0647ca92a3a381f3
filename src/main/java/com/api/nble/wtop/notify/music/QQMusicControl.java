/*
 * Controls a music player through broadcast intents whose action strings select previous, next or
 * play/pause. Each call fires one broadcast and does not check whether the player acted on it.
 */
package com.api.nble.wtop.notify.music;

import android.content.Context;
import android.content.Intent;

public class QQMusicControl  extends MusicControl {


    public QQMusicControl(Context context) {
        super(context);
    }

    @Override
    public void actionPrevious() {
        // The three actions differ only in the command word embedded in the action string.
        context.sendBroadcast(new Intent("com.tencent.qqmusic.ACTION_SERVICE_PREVIOUS_WIDGET.QQMusicPhone"));
    }

    @Override
    public void actionNext() {
        context.sendBroadcast(new Intent("com.tencent.qqmusic.ACTION_SERVICE_NEXT_WIDGET.QQMusicPhone"));
    }

    @Override
    public void actionPlayOrPause() {
        context.sendBroadcast(new Intent("com.tencent.qqmusic.ACTION_SERVICE_TOGGLEPAUSE_WIDGET.QQMusicPhone"));
    }

}
