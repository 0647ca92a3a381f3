/*
 * Parses a request sent by the watch and builds the command object that answers it. After one
 * skipped byte it reads the app id int and a request-object byte, then branches on it. Value 1
 * builds a WSysReq from a type byte and the rest of the payload. Value 2 builds a WUserReq from
 * two length-prefixed fields. Value 3 builds a WCloudReq from a data-type byte, a sync-time int
 * and two length-prefixed strings. Other values leave the command null. needTask is true for 3,
 * whatever WSysReq.needTask says for 1, and false otherwise.
 */
package com.api.nble.wtop.notify;

import com.api.nble.util.BtLogger;
import com.api.nble.wtop.BaseWtoPEntity;

/**
 * 手表请求
 * */
public class ReqFromWatch extends BaseWtoPEntity {
	private int app_id_value;
	private byte request_object;// 1.系统请求 2.用户请求 3.云端请求
	private INotifyCmd notifyCmd;

	private boolean needAsyncTask = false;

	public ReqFromWatch(byte[] data) {
		super(data);
		readHelper.readByte();
		app_id_value = readHelper.readInt();
		request_object = readHelper.readByte();
		switch (request_object) {
		case 1:
			WSysReq wsysReq = new WSysReq();
			wsysReq.setApp_type(readHelper.readByte());
			wsysReq.setCustomData(readHelper.readToEnd());
			notifyCmd = wsysReq;
			needAsyncTask =wsysReq.needTask();
			break;
		case 2:
			WUserReq wUserReq = new WUserReq();
			BtLogger.i(ReqFromWatch.class.getSimpleName(), "====WUserReq--");
			// Masking with 0xFF reads the length as 0 to 255, so a byte 0x80 gives 128 rather than
			// -128.
			int lengthPhone = readHelper.readByte() & 0xFF;
			wUserReq.setPhone_linkId(readHelper.readString(lengthPhone));
			int lengthContent = readHelper.readByte() & 0xFF;
			wUserReq.setData(readHelper.readbytes(lengthContent));
			notifyCmd = wUserReq;
			break;
		case 3:
			BtLogger.i(ReqFromWatch.class.getSimpleName(), "--WCloudReq--");
			WCloudReq wr = new WCloudReq(app_id_value);
			wr.setData_type(readHelper.readByte());
			wr.setSync_time(readHelper.readInt());

			int filterSize = readHelper.readByte() & 0xFF;
			wr.setFilter_size((byte) filterSize);
			wr.setFilter_value(readHelper.readString(filterSize));

			int urlSize = readHelper.readByte()& 0xFF;
			wr.setUrl_value(readHelper.readString(urlSize));

			notifyCmd = wr;
			needAsyncTask = true;
			break;
		}
	}

	public int getApp_id_value() {
		return app_id_value;
	}


	public INotifyCmd getNotifyCmd() {
		return notifyCmd;
	}

	public boolean needTask() {
		return needAsyncTask;
	}
}
