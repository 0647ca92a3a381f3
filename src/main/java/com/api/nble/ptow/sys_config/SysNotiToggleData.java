/*
 * Produces the notification toggle parameter block. The start and end times are written as two
 * shorts in a body, and the body is prefixed with the parameter id and the body length. Both times
 * are 0 after the no-argument constructor, and each setter leaves the other value untouched.
 */
package com.api.nble.ptow.sys_config;

import com.api.nble.util.BytesWriteHelper;

public class SysNotiToggleData {
	private static final byte PARAM_ID = 0x0a;

	private BytesWriteHelper writeHelper;

	private short startTime = 0;

	private short endTime = 0;

	public SysNotiToggleData() {

	}

	public SysNotiToggleData(short startTime, short endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public void setEndTime(short endTime) {
		this.endTime = endTime;
	}

	public void setStartTime(short startTime) {
		this.startTime = startTime;
	}

	public byte[] getData() {
		writeHelper = new BytesWriteHelper();

		writeHelper.write(startTime);
		writeHelper.write(endTime);

		BytesWriteHelper writeHelper2 = new BytesWriteHelper();
		writeHelper2.write(PARAM_ID);
		byte[] data = writeHelper.toBytes();
		writeHelper2.write((byte) data.length);
		writeHelper2.write(data);
		return writeHelper2.toBytes();
	}

}
