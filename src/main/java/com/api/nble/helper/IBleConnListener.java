package com.api.nble.helper;

import com.api.nble.event.EventBleConnStateChange;

/**
 * Ble事件状态监听器
 */
public interface IBleConnListener {

    /**
     * 主线程执行 BleConnState变化事件
     * @param eventBleConnStateChange
     */
    void onEventMainThread(EventBleConnStateChange eventBleConnStateChange);
}
