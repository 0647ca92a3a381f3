package com.api.nble.event;

/**
 * 数据到来事件
 * 
 * 
 */
public class EvInnerNotifyData {
	/** 通知数据 */
	private byte[] notifyData;

	/**
	 * 构造方法
	 * @param notifyData
	 */
	public EvInnerNotifyData(byte[] notifyData) {
		super();
		// The array is stored as given and not copied, so later writes by the sender show through
		// getNotifyData.
		this.notifyData = notifyData;
	}

	/**
	 * @return the notifyData
	 */
	public byte[] getNotifyData() {
		return notifyData;
	}
}
