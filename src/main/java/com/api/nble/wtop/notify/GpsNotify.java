/*
 * Checks whether the GPS provider is enabled; if not, it opens the location settings screen so the
 * user can turn GPS on, and if it is enabled it only logs. The three-argument action is empty.
 */
package com.api.nble.wtop.notify;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.android.volley.RequestQueue;
import com.api.nble.util.BtLogger;

public class GpsNotify implements INotifyCmd{

	@Override
	public void action(Context context) {
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean ok = lm
				.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
		if (ok) {
            BtLogger.i(GpsNotify.class.getSimpleName(), "--action=GPS已打开");
		} else {
			Intent intent = new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			// The new-task flag lets a non-activity context, such as a service, start the settings
			// screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			BtLogger.i(GpsNotify.class.getSimpleName(), "--action-请求打开GPS");
		}
	}

	@Override
	public void action(Context context, IWatchReqResponse watchReqResponse,
			RequestQueue mWebExecuteQueues) {
	}

}
