/*
 * Callback handed the NotifyToWatch reply for a watch request.
 */
package com.api.nble.wtop.notify;

import com.api.nble.ptow.notify.NotifyToWatch;

/**
 * 响应来自手表的请求
 * */
public interface IWatchReqResponse {
	public void onResponse(NotifyToWatch ntw);
}
