/*
 * Event that BleHelper posts when its service binding connects (true) or disconnects (false).
 */
package com.api.nble.helper;

/**
 * 本地服务连接监听器
 * 
 */
public class LocalSrvConnListener {

	private boolean isConnected = false;
	
	public LocalSrvConnListener(boolean isConnected) {
		super();
		this.isConnected = isConnected;
	}

	/**
	 * 是否已经连接
	 * @return
	 */
	public boolean isConnected() {
		return this.isConnected;
	}
}
