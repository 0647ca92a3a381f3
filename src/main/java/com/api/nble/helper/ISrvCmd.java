package com.api.nble.helper;

import com.api.nble.ptow.BasePtoWEntity;

/**
 * 服务操作接口
 * 
 */
public interface ISrvCmd {

	/**
	 * 开始连接
	 * @param macAddress mac地址
	 * @param isScanMac true：需要扫描蓝牙设备， false：不需要进行扫描
	 */
	void connectWithMacAddress(String macAddress, boolean isScanMac);

    /**
     * 开始连接
     * @param userId
     * @param isScanDevice true：需要扫描蓝牙设备， false：不需要进行扫描
     */
    void connect(String userId, boolean isScanDevice);
	
	/**
	 * 断开连接
	 */
	void disConnect();
	
	/**
	 * 蓝牙状况
	 * @return true： 可使用的状态， false：不可使用的状态
	 */
	boolean isBleEnable();
	
	/**
	 * 获取BLE 链接状态
	 * @see com.api.nble.event.EventBleConnStateChange
	 */
	int getBleConnState();
	
	/**
	 * 是否需要回执
	 * @param needReceipt 真：需要回执包，假：不需要回执
	 */
	void changeConnMode(boolean needReceipt);
	
	/**
	 * 发送请求
	 * @param ptoWEntity BasePtoWEntity，实际的协议
	 * @return 真：发送成功，假：发送失败
	 */
	boolean sendReq(BasePtoWEntity ptoWEntity);
}
