/*
 * Carries one BLE connection state code as an event and classifies codes through static
 * predicates. Each in-progress or connected stage has a negative code, and 0 means disconnected.
 * The predicates overlap: STATE_CONNECTING, for example, counts both as connecting and as
 * after-scan.
 */
package com.api.nble.event;

/**
 * 蓝牙连接事件
 * 
 */
public class EventBleConnStateChange {
    /** 当前状态，扫描 */
    public static final int STATE_SCANING = -1;
    /** 当前状态，连接中 */
    public static final int STATE_CONNECTING = -2;
    /** 已经连接上了 */
    public static final int STATE_CONNECTED = -3;
    /** 已连接，正在打开通知 */
    public static final int STATE_CONNECTED_AND_OPENING_NOTIFY = -4;
    /** 已连接，可用状态 */
    public static final int STATE_CONNECTED_AND_READY = -5;
    /** 断开服务中 */
    public static final int STATE_DISCONNECTING = -6;
    /** 关闭服务 */
    public static final int STATE_CLOSED = -7;
    /** 蓝牙断开 */
    public static final int STATE_DISCONNECTED = 0;
    /** 请求打开蓝牙 */
    public static final int STATE_REQUEST_BLE_SWITCH = -8;
    /** 连接的状态 */
    private int connState;

    /**
     * @param connState
     */
    public EventBleConnStateChange(int connState) {
        super();
        this.connState = connState;
    }

    /**
     * @return the connState
     */
    public int getConnState() {
        return connState;
    }

    /**
     * 是否在扫描之后的连接状态中
     * @param connState
     */
    public static boolean afterScanAndConnecting(int connState) {
        // STATE_SCANING (-1) is excluded, so a code counts here only once a connect attempt has
        // begun; STATE_DISCONNECTING (-6) is excluded too.
        return connState == STATE_CONNECTED || connState == STATE_CONNECTED_AND_OPENING_NOTIFY
                || connState == STATE_CONNECTED_AND_READY || connState == STATE_CONNECTING;
    }

    /**
     * 是否正在连接中
     * @param connState
     */
    public static boolean isConnecting(int connState) {
        // Unlike afterScanAndConnecting, scanning counts here, while STATE_CONNECTED (-3) does
        // not.
        return connState == STATE_CONNECTING || connState == STATE_CONNECTED_AND_OPENING_NOTIFY
                || connState == STATE_SCANING;
    }

    /**
     * 是否连接断开了
     * @param connState
     * @return
     */
    public static boolean isDisconnected(int connState) {
        // STATE_DISCONNECTING (-6) and STATE_REQUEST_BLE_SWITCH (-8) give false here, while
        // BleHelper.getBleConnState's unbound fallback of 0 gives true.
        return connState == STATE_DISCONNECTED || connState == STATE_CLOSED;
    }
    /**
     * 是否连接成功了
     * @return
     */
    public static boolean isRealyConnected(int connState) {
        // Only the ready state (-5) counts; connected-but-opening-notify (-4) still gives false.
        return connState == STATE_CONNECTED_AND_READY;
    }
}
