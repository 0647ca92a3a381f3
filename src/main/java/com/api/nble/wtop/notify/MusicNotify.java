/*
 * Carries out a music command from the watch on the phone, chosen by the action code given to the
 * constructor. Next, previous and play/pause send a simulated media key press through the system
 * AudioManager: a down event, then an up event built from it. Volume up and down change the volume
 * in one step, with the on-screen panel and a feedback sound. Before switching, action constructs
 * a QQMusicControl and a KuGouMusicControl with the context. The sendMediaAction variants instead
 * deliver presses as ACTION_MEDIA_BUTTON broadcasts.
 */
package com.api.nble.wtop.notify;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.api.nble.util.BtLogger;
import com.api.nble.wtop.notify.music.KuGouMusicControl;
import com.api.nble.wtop.notify.music.QQMusicControl;
import com.valdatec.watch.app.application.MaibuWatchApplication;

/**
 * 手表请求控制音频
 * */
public class MusicNotify {
	private static final String TAG = MusicNotify.class.getSimpleName();
	/**
	 * Action code from the watch, matched against the A_ constants.
	 */
	private int music_action = 0;
	/** 暂停或播放 */
	private static final int A_PLAY_PAUSE = 3;
	/** 下一首 */
	private static final int A_NEXT = 1;
	/** 上一首 */
	private static final int A_PRE = 2;
	/** 声音加 */
	private static final int A_VOLUMN_UP = 4;
	/** 声音减 */
	private static final int A_VOLUMN_DOWN = 5;
	/** 播放进度调整 */
	private static final int A_PROGRESS = 6;

	public MusicNotify(int music_action) {
		this.music_action = music_action;
	}

	public void action(Context context) {
		new QQMusicControl(context);
		new KuGouMusicControl(context);
		// Codes with no case, including A_PROGRESS (6), pass through with no effect.
		switch (music_action) {
		case A_NEXT:
			 BtLogger.i(TAG, "music action: next");
			sendMusicKeyEvent(KeyEvent.KEYCODE_MEDIA_NEXT);
			break;
		case A_PRE:
			 BtLogger.i(TAG, "music action: pre");
			 sendMusicKeyEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
			break;
		case A_PLAY_PAUSE:
			 BtLogger.i(TAG, "music action: PLAY_PAUSE");
			 sendMusicKeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
			break;
		case A_VOLUMN_UP:
			volumnUp(context);
			break;
		case A_VOLUMN_DOWN:
			volumnDown(context);
			break;
		}
	}

	/**
	 * The up event comes from KeyEvent.changeAction on the down event, so both share the same
	 * times and key code. Dispatching both, in this order, makes one complete press.
	 */
	private void sendMusicKeyEvent(int keyCode) {
		// 模拟按键被按下
		long eventTime = SystemClock.uptimeMillis();
		KeyEvent downKeyEvent = new KeyEvent(eventTime, eventTime,
				KeyEvent.ACTION_DOWN, keyCode, 0);
		dispatchMediaKeyToAudioService(downKeyEvent);

		// 模拟按键被放开
		KeyEvent upKeyEvent = KeyEvent.changeAction(downKeyEvent,
				KeyEvent.ACTION_UP);
		dispatchMediaKeyToAudioService(upKeyEvent);
	}

	/**
	 * 通过AudioManager分发媒体按键事件
	 * 
	 * @param keyEvent
	 */
	private void dispatchMediaKeyToAudioService(KeyEvent keyEvent) {
		// Uses the application context, not the one passed to action. A missing AudioManager skips
		// the dispatch, and any exception is only printed, so a failed press is silent to the
		// caller.
		AudioManager mAudioManager = (AudioManager) MaibuWatchApplication
				.getContext().getSystemService(Context.AUDIO_SERVICE);
		if (mAudioManager != null) {
			try {
				mAudioManager.dispatchMediaKeyEvent(keyEvent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * ADJUST_RAISE moves the most relevant stream up one step. FLAG_SHOW_UI shows the volume
	 * panel, and FLAG_PLAY_SOUND plays a feedback tone.
	 */
	private void volumnUp(Context context) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		am.adjustVolume(AudioManager.ADJUST_RAISE,
				AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
	}

	private void volumnDown(Context context) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		am.adjustVolume(AudioManager.ADJUST_LOWER,
				AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
	}

	/**
	 * Broadcasts a play/pause press as two ACTION_MEDIA_BUTTON intents with the same timestamp,
	 * down then up; the key sent is always play/pause.
	 */
	private void sendMediaAction(Context context, int keyCode) {
		long sysTime = SystemClock.uptimeMillis();
		/* play/pause */
		Intent localIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);

		KeyEvent vKEyEvent = new KeyEvent(sysTime, sysTime,
				KeyEvent.ACTION_DOWN,  KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
		localIntent.putExtra(Intent.EXTRA_KEY_EVENT, vKEyEvent);
		context.sendBroadcast(localIntent);
		Intent localIntent1 = new Intent(Intent.ACTION_MEDIA_BUTTON);
		vKEyEvent = new KeyEvent(sysTime, sysTime, KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
		localIntent1.putExtra(Intent.EXTRA_KEY_EVENT, vKEyEvent);
		context.sendBroadcast(localIntent1);
	}

	/**
	 * Sends a headset-hook press as ordered broadcasts, so receivers get the intents by priority
	 * and one may stop further delivery.
	 */
	private void sendMediaAction(Context context) {
		long sysTime = SystemClock.uptimeMillis();
		/* headset hook */
		Intent localIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);

		KeyEvent vKEyEvent = new KeyEvent(sysTime, sysTime,
				KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 0);
		localIntent.putExtra(Intent.EXTRA_KEY_EVENT, vKEyEvent);
		context.sendOrderedBroadcast(localIntent, null);
		Intent localIntent1 = new Intent(Intent.ACTION_MEDIA_BUTTON);
		vKEyEvent = new KeyEvent(sysTime, sysTime, KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_HEADSETHOOK, 0);
		localIntent1.putExtra(Intent.EXTRA_KEY_EVENT, vKEyEvent);
		context.sendOrderedBroadcast(localIntent1, null);
	}

	/**
	 * Same as the headset-hook variant, but with KEYCODE_CALL.
	 */
	private void sendMediaAction3(Context context) {
		long sysTime = SystemClock.uptimeMillis();
		Intent localIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);

		KeyEvent vKEyEvent = new KeyEvent(sysTime, sysTime,
				KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL, 0);
		localIntent.putExtra(Intent.EXTRA_KEY_EVENT, vKEyEvent);
		context.sendOrderedBroadcast(localIntent, null);
		Intent localIntent1 = new Intent(Intent.ACTION_MEDIA_BUTTON);
		vKEyEvent = new KeyEvent(sysTime, sysTime, KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_CALL, 0);
		localIntent1.putExtra(Intent.EXTRA_KEY_EVENT, vKEyEvent);
		context.sendOrderedBroadcast(localIntent1, null);
	}

	/**
	 * Headset-hook press using the two-argument KeyEvent constructor, which sets no event times.
	 */
	private void sendMediaAction2(Context context) {
		BtLogger.i("MusicNotify", "发送命令");
		Intent localIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		localIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
				KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		context.sendOrderedBroadcast(localIntent, null);
		Intent localIntent1 = new Intent(Intent.ACTION_MEDIA_BUTTON);
		localIntent1.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
				KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		context.sendOrderedBroadcast(localIntent1, null);
	}
}
