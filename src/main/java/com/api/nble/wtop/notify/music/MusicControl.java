/*
 * Base for per-player remote controls and the static plumbing around them. A factory reads the
 * chosen player package from the default shared preferences under SP_KEY_MUSIC and builds the
 * matching subclass, whose three actions send commands to that player. Separately, one static
 * receiver listens for track and play-state broadcasts and turns each into a sticky EventBus
 * request carrying artist, track and album. register must run before unregister, because Android
 * throws IllegalArgumentException when unregistering a receiver that is not registered.
 */
package com.api.nble.wtop.notify.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.api.nble.ptow.ReqPhoneNotify;
import com.api.nble.ptow.notify.MusicData;
import com.api.nble.service.IResponse;
import com.api.nble.util.BtLogger;
import com.api.nble.wtop.RspStatusEntity;
import com.valdatec.watch.app.utils.WatchConstant;

import de.greenrobot.event.EventBus;

public  abstract    class MusicControl {

    /**
     * Set once in the constructor; subclasses use it to send their broadcasts or start services.
     */
    protected Context           context ;
    public static final String PKG_KUGOU_MUSIC = "com.kugou.android";
    public static final String PKG_QQ_MUSIC = "com.tencent.qqmusic";
    public static final String PKG_TTPOD_MUSIC = "com.sds.android.ttpod";

    public static final String  SP_KEY_MUSIC = "function_music" ;

    public MusicControl(Context context)
    {
        this.context = context ;
    }

    public abstract void actionPrevious();
    public abstract void actionNext();
    public abstract void actionPlayOrPause();

    public static MusicControl getMusicContorl(Context context)
    {
        // The empty-string default makes a missing preference fall into the same null return as an
        // empty one.
        String pkg = PreferenceManager.getDefaultSharedPreferences(context).getString(SP_KEY_MUSIC,"") ;
        if (TextUtils.isEmpty(pkg))
        {
            return  null;
        }
        if (pkg.equals(PKG_QQ_MUSIC))
        {
            return new QQMusicControl(context);
        }
        if (pkg.equals(PKG_KUGOU_MUSIC))
        {
            return new KuGouMusicControl(context);
        }

        // Any other stored value, PKG_TTPOD_MUSIC included, lands here, so callers must null-check
        // the result before calling an action.
        return null;
    }

    private static String pkgName = "" ;
    /**
     * Reads the same preference as the factory and keeps it in a static field shared by all
     * instances.
     */
    public static void changeCurMusicPkg(Context context)
    {
        pkgName = PreferenceManager.getDefaultSharedPreferences(context).getString(SP_KEY_MUSIC,"") ;
    }

    public static class SongInfo {
    }

    public  static void registerMusicChangeReceiver(Context context)
    {
        IntentFilter intentFilter = new IntentFilter() ;
        intentFilter.addAction("com.kugou.android.music.playstatechanged");
        intentFilter.addAction("com.android.music.metachanged");
        intentFilter.addAction("com.kugou.android.music.metachanged");
        // The single static receiver is shared by every context that registers it, so each
        // registration must be paired with its own unregister on that same context.
        context.registerReceiver(broadcastReceiver, intentFilter);
    }
    public static void unRegisterMusicChangeReceiver(Context context)
    {
        context.unregisterReceiver(broadcastReceiver);
    }
    private static BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final  String action = intent.getAction();
            // getStringExtra returns null for a missing extra, so any of the three fields may be
            // null, for example when a broadcast carries a track but no album.
            MusicData musicData = new MusicData(intent.getStringExtra("artist"),intent.getStringExtra("track"),intent.getStringExtra("album")) ;
            // Each broadcast, whatever its action, becomes a notification request to the OS app;
            // the callback only logs the watch's answer.
            ReqPhoneNotify req = new ReqPhoneNotify(musicData, WatchConstant.APPID_OS, new IResponse<RspStatusEntity>() {
                @Override
                public void onResponse(RspStatusEntity obj) {
                    // Any status other than STATUS_SUCCESS is logged as a failure, with no retry.
                    if (obj.getStatus() == RspStatusEntity.STATUS_SUCCESS) {
                        BtLogger.i("MusicControl", "Music onResponse:sucess ");
                    } else {
                        BtLogger.i("MusicControl", "Music onResponse:status failed ");

                    }
                }

                @Override
                public void onException(int errorCode) {
                    BtLogger.i("MusicControl", "Music onException error=" + errorCode);
                }
            });
            // A sticky post keeps this request as the latest event of its type, so a subscriber
            // that registers later still receives it, and a newer track replaces it.
            EventBus.getDefault().postSticky(req);
        }
    };

}
