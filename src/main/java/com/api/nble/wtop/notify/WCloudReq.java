/*
 * Holds a cloud-data request from the watch and hands it to web sync. ReqFromWatch fills the
 * fields through the setters. The three-argument action copies app id, data type, sync time,
 * filter and URL into a new WebSyncEntity, sets its url identify to 0, and passes it with the
 * context to WebSysncUtil.action. The one-argument action only logs the fields.
 */
package com.api.nble.wtop.notify;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.api.nble.util.BtLogger;
import com.valdatec.watch.app.bean.db.WebSyncEntity;
import com.valdatec.watch.app.utils.WebSysncUtil;

public class WCloudReq implements INotifyCmd{
	private static final String TAG = WCloudReq.class.getSimpleName();
	private int app_id_value;
	private byte data_type;
	private int sync_time;
	/**
	 * Stores the filter length read as 0 to 255 in a signed byte, so lengths over 127 come back
	 * negative from getFilter_size.
	 */
	byte filter_size;
	private String filter_value;
	private String url_value;

	public WCloudReq(int app_id) {
		app_id_value = app_id;
	}

	@Override
	public void action(Context context) {
		 BtLogger.i(TAG, "  data_type=" + data_type + "  filter_value="
				 + filter_value + "  url_value=" + url_value);
	}

	public void setData_type(byte data_type) {
		this.data_type = data_type;
	}

	public void setFilter_value(String filter_value) {
		this.filter_value = filter_value;
	}

	public byte getFilter_size() {
		return filter_size;
	}

	public void setFilter_size(byte filter_size) {
		this.filter_size = filter_size;
	}

	public void setUrl_value(String url_value) {
		this.url_value = url_value;
	}

	public int getSync_time() {
		return sync_time;
	}

	public void setSync_time(int sync_time) {
		this.sync_time = sync_time;
	}

	public String getUrl_value() {
		return url_value;
	}

	public int getApp_id_value() {
		return app_id_value;
	}

	public void setApp_id_value(int app_id_value) {
		this.app_id_value = app_id_value;
	}

	public String getFilter_value() {
		return filter_value;
	}

	public byte getData_type() {
		return data_type;
	}

	@Override
	public void action(Context context,
			IWatchReqResponse watchReqResponse, RequestQueue mWebExecuteQueues) {
		 BtLogger.i(TAG, "  data_type=" + data_type + "  filter_value="
				 + filter_value + "  url_value=" + url_value + "sync_time=" +sync_time +" appId=" + app_id_value);
		WebSyncEntity sync = new WebSyncEntity();
		// data_type is a signed byte, so values from 0x80 up arrive as negative integers: 0x90
		// becomes -112.
		sync.setAppId(Long.valueOf(app_id_value));
		sync.setData_type(Integer.valueOf(data_type));
		sync.setSync_time(Integer.valueOf(sync_time));
		sync.setFilter_value(filter_value);
		sync.setUrl_value(url_value);

		sync.setUrl_identify(0);

		WebSysncUtil.action(context, sync);
	}


}
