/*
 * Command the phone runs for a watch request, either with a context alone or with a response
 * callback and a Volley request queue.
 */
package com.api.nble.wtop.notify;

import android.content.Context;

import com.android.volley.RequestQueue;

public interface INotifyCmd {
	public void action(Context context);

	public void action(Context context, IWatchReqResponse watchReqResponse,
			RequestQueue mWebExecuteQueues);
}
