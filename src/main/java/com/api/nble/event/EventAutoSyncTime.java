package com.api.nble.event;

/**
 * 自动同步时间的事件
 */
public class EventAutoSyncTime {
}
