/*
 * Plays vibrations and a looping ringtone through Android system services. The vibration methods
 * each fetch the Vibrator afresh and hold no state. The ringtone methods share one static
 * MediaPlayer: playRing creates it, stopRing releases it, and isMediaPlayerPlaying reports whether
 * one is held.
 */
package com.valdatec.watch.app.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

public class VibrateUtil {


    public static void vibrate(Context context, long milliseconds) {
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
    }

    /**
     * The repeat value is the index in pattern to loop back to; -1 plays the pattern once.
     */
    public static void vibrate(Context context, long[] pattern, int repeat) {
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(pattern, repeat);
    }

    /**
     * The pattern waits 1000 ms and then vibrates 1400 ms, looping from index 1, so it keeps going
     * until cancleVibrate is called.
     */
    public static void vibrateRepeat(Context context) {
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(new long[]{1000, 1400}, 1);
    }

    public static void cancleVibrate(Context context) {
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vib.cancel();
    }

    /**
     * Non-null from a started playRing until stopRing, so it marks whether a ring is owned.
     */
    private static MediaPlayer mMediaPlayer;

    public static boolean isMediaPlayerPlaying() {
        // This checks whether a player is held, not whether it is sounding.
        return mMediaPlayer != null;
    }

    public static void playRing(Context context) {
        if (mMediaPlayer != null) {               //已经响了,就不响了
            return;
        }
        try {
            mMediaPlayer = new MediaPlayer();
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mMediaPlayer.setDataSource(context, alert);
            // The stream type is set before prepare, as MediaPlayer requires.
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            // The ringtone loops, so it sounds until stopRing is called.
            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            // a player that could not start is let go, so the next call tries again
            stopRing();
        }
    }

    public static void stopRing() {
        // The player is stopped while it is playing, and released and cleared in any state.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

}
