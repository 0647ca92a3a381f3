/*
 * Controls a music player by starting one of its services directly. Every transport action funnels
 * into sendTTop with a different command word.
 */
package com.api.nble.wtop.notify.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class TtpodMusicControl extends MusicControl {
    public TtpodMusicControl(Context context) {
        super(context);
    }

    @Override
    public void actionPrevious() {
        sendTTop("previous_command");
    }

    @Override
    public void actionNext() {
        sendTTop("next_command");
    }

    @Override
    public void actionPlayOrPause() {
        sendTTop("play_pause_command");
    }

    private void sendTTop(String command) {
        // The intent is explicit: it names the package and service class rather than relying on an
        // action string.
        ComponentName componentName = new ComponentName("com.sds.android.ttpod","com.sds.android.ttpod.framework.support.SupportService");
        Intent    intent = new Intent();
        intent.putExtra("command", command);
        intent.setComponent(componentName);
        // startService passes the command in the "command" extra, and there is no result to check.
        context.startService(intent);
    }
}
