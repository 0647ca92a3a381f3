/*
 * Schedules, cancels and fires the Intents that start LocalBleService with a sync action; the
 * service does the actual syncing. Each alarm is a PendingIntent matched by component, action and
 * request code, so the cancel methods rebuild an equal PendingIntent instead of keeping a handle.
 * Sport and sleep alarms repeat about every half hour from now. Web alarms repeat on a per-entity
 * interval in seconds and are keyed by the entity id. The upload and GPS methods start the service
 * once, without an alarm.
 */
package com.api.nble.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.api.nble.service.LocalBleService;
import com.valdatec.watch.app.bean.db.WebSyncEntity;
import com.valdatec.watch.app.utils.Logger;
import com.valdatec.watch.app.utils.WebSysncUtil;

public class AlarmTaskUtils {
	/**
	 * Request code shared by the sport and ACTION_SYNC_SPORTDATA_QQ alarms; they stay separate
	 * PendingIntents because their actions differ. The sleep alarm uses one less, -101.
	 */
	private static final int ALARMID_SYNC_DATA = -100;
	/**
	 * Lowest web sync repeat interval, in seconds.
	 */
	public static final int TIME_MIN = 5;

	public static final String KEY_SYNC_WEB = "key_sync_web";
	public static final String ACTION_SYNC_SPORTDATA = "action_sync_sportdata";// 开始全部数据同步
	public static final String ACTION_SYNC_SPORTDATA_QQ = "action_sync_sportdata_qq";//腾讯健康同步
	
	public static final String ACTION_SYNC_GPS="action_sync_gps";// GPS数据同步
	public static final String ACTION_SYNC_SLEEP_DATA = "action_sync_sleep_data";
	public static final String ACTION_SYNC_WEB = "action_sync_web";
	public static final String ACTION_OS_REFRESH_PUSH = "action_os_refresh_push";

	/** 计步一般时间间隔,默认半小时 */
	public static int ELAPSED_TIME_SYNC_SPORTDATA = 1000 * 60 * 30;

	/** 睡眠数据同步时间间隔,默认半小时 */
	public static int ELAPSED_TIME_SYNC_SLEEP_DATA = 1000 * 60 * 30;
	
	public static final String LINKID_SYNC_SPORTDATA = "fb98ab91";


	// 开始全部数据同步
	public static void startSyncSportData(Context context) {		
		Logger.i("AlarmTaskUtils", "startSyncSportData wac called..");
		// The first trigger is the current time, so one sync runs at once and then roughly every
		// ELAPSED_TIME_SYNC_SPORTDATA ms (1,800,000 by default). The alarm is inexact, so the
		// system may batch it, and RTC_WAKEUP wakes the device for it.
		Intent intent = new Intent(context, LocalBleService.class);
		intent.setAction(ACTION_SYNC_SPORTDATA);
		PendingIntent pi = null;
		try {
			// A failure here is only logged, which leaves pi null.
			pi = PendingIntent.getService(context, ALARMID_SYNC_DATA, intent,
					PendingIntent.FLAG_IMMUTABLE);
		} catch (Exception e) {
			Logger.i("AlarmTaskUtils", "failed to start " + e.toString() );
		}
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				ELAPSED_TIME_SYNC_SPORTDATA, pi);
	}

	public static void startSyncSleepData(Context context) {		
		Logger.i("AlarmTaskUtils", "startSyncSleepData wac called..");
		Intent intent = new Intent(context, LocalBleService.class);
		intent.setAction(ACTION_SYNC_SLEEP_DATA);
		PendingIntent pi = null;
		try {
			// Request code ALARMID_SYNC_DATA-1 (-101) plus its own action give the sleep alarm its
			// own PendingIntent, so the sport alarm calls leave it alone.
			pi = PendingIntent.getService(context, ALARMID_SYNC_DATA-1, intent,
					PendingIntent.FLAG_IMMUTABLE);
		} catch (Exception e) {
			Logger.i("AlarmTaskUtils", "failed to start " + e.toString());
		}
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				ELAPSED_TIME_SYNC_SLEEP_DATA, pi);
	}
	
	public static void startSyncSportData2QQ(Context context) {		
		Logger.i("AlarmTaskUtils", "startSyncSportData wac called..");
		Intent intent = new Intent(context, LocalBleService.class);
		// Same request code as the sport alarm, but the different action makes a distinct
		// PendingIntent. Both can run at once, and cancelSyncSportData stops only the plain sport
		// alarm.
		intent.setAction(ACTION_SYNC_SPORTDATA_QQ);
		PendingIntent pi = null;
		try {
			pi = PendingIntent.getService(context, ALARMID_SYNC_DATA, intent,
					PendingIntent.FLAG_IMMUTABLE);
		} catch (Exception e) {
			Logger.i("AlarmTaskUtils", "failed to start " + e.toString());
		}
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				ELAPSED_TIME_SYNC_SPORTDATA, pi);
	}
	
	/**
	 * 取消闹钟
	 * @param context
	 */
	public static void cancelSyncSportData(Context context) {
		Logger.i("AlarmTaskUtils", "cancelSyncSportData to start ");
		Intent intent = new Intent(context, LocalBleService.class);
		intent.setAction(ACTION_SYNC_SPORTDATA);
		// Builds a PendingIntent equal to the one from startSyncSportData (same component, action
		// and request code), which is what AlarmManager.cancel matches on.
		PendingIntent pi = PendingIntent.getService(context, ALARMID_SYNC_DATA, intent,
				PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}	

	/** 上传运动数据 */
	public static void uploadSprotData(Context context) {
		// The action constructor followed by setClass yields an Intent equal to the alarm's, so
		// the service handles this one-shot run exactly like an alarm tick.
		Intent intent = new Intent(ACTION_SYNC_SPORTDATA);
		intent.setClass(context, LocalBleService.class);
		context.startService(intent);
	}

	/** 上传睡眠数据 */
	public static void uploadSleepData(Context context) {
		Intent intent = new Intent(ACTION_SYNC_SLEEP_DATA);
		intent.setClass(context, LocalBleService.class);
		context.startService(intent);
	}
	/**
	 * 上传运动数据 至QQ
	 * @param context
	 */
	public static void uploadSprotData2QQ(Context context) {
		Intent intent = new Intent(ACTION_SYNC_SPORTDATA_QQ);
		intent.setClass(context, LocalBleService.class);
		context.startService(intent);
	}
	/**
	 * 更新GPS数据
	 * @param context
	 */
	public static void syncGpsData(Context context) {	
		Logger.i("testGPS", "syncGpsData: ");
		Intent intent = new Intent(ACTION_SYNC_GPS);
		intent.setClass(context, LocalBleService.class);
		context.startService(intent);
	}	

	/**
	 * 开启Web同步任务
	 * @param context
	 * @param webSysncEntity
	 */
	public static void startWebSync(Context context, WebSyncEntity webSysncEntity) {		
		Intent intent = new Intent(context, LocalBleService.class);
		intent.setAction(ACTION_SYNC_WEB);
		// The entity rides along as an extra for the service to read; extras play no part in
		// PendingIntent matching.
		intent.putExtra(KEY_SYNC_WEB, webSysncEntity);
		try {
			// The entity id is the request code, so each entity gets its own alarm, and
			// cancelWebSync can find it again by id.
			PendingIntent pi = PendingIntent.getService(context, (int)webSysncEntity.getId(), intent, PendingIntent.FLAG_IMMUTABLE);
			// A null sync time throws here and is only logged by the catch below, so nothing
			// starts.
			long repeatTime = webSysncEntity.getSync_time().intValue();// 单位为秒
			if(repeatTime == 0){
				// 同步时间为0时只请求一次
				Logger.i("AlarmTaskUtils", "web sync_time=0 只请求一次");
				context.startService(intent);
			}else {//时间大于0，每N秒请求一次（最少5秒）
				Logger.i("AlarmTaskUtils", "startWebSync 设置定时任务 " + webSysncEntity.toString() );
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// Runs the sync once right away, then the alarm repeats it from one interval on.
				context.startService(intent);
				// Delay and interval are both max(repeatTime, TIME_MIN) seconds in ms: sync_time 3
				// gives 5000 ms and 60 gives 60000 ms. A negative sync_time also reaches this
				// branch and becomes 5 s.
				am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Math.max(repeatTime, TIME_MIN) * 1000, Math.max(repeatTime, TIME_MIN) * 1000, pi);
			}
		} catch (Exception e) {
			Logger.i("AlarmTaskUtils", "failed to start " + e.toString() );
		}
	}

	/**
	 * 取消闹钟
	 * @param context
	 */
	public static void cancelWebSync(Context context,WebSyncEntity webSysncEntity) {
		Intent intent = new Intent(context, LocalBleService.class);
		intent.setAction(ACTION_SYNC_WEB);
		// No extra is attached, yet this still matches the alarm that startWebSync set for the
		// same id, because extras are ignored when PendingIntents are compared.
		PendingIntent pi = PendingIntent.getService(context, (int)webSysncEntity.getId(), intent,
				PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}
	/**
	 * 取消所有闹钟
	 * @param context
	 */
	public static void cancelAllWebSync(Context context) {
		// Delegates to WebSysncUtil.onBleDisconnect rather than calling cancelWebSync per entity.
		WebSysncUtil.onBleDisconnect(context);
	}

}
