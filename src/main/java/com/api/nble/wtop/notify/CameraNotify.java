/*
 * Opens the camera for a watch command. The one-argument action starts the image-capture intent
 * with FLAG_ACTIVITY_NEW_TASK, which Android requires when a non-activity context starts an
 * activity. The three-argument action does nothing.
 */
package com.api.nble.wtop.notify;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.android.volley.RequestQueue;
import com.api.nble.util.BtLogger;

public class CameraNotify  implements INotifyCmd{

	@Override
	public void action(Context context) {
		Intent takeCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takeCamera.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(takeCamera);
		BtLogger.i(CameraNotify.class.getSimpleName(), "--action-调用相机");
	}

	@Override
	public void action(Context context, IWatchReqResponse watchReqResponse,
			RequestQueue mWebExecuteQueues) {
	}
}
