/*
 * Wraps a payload to send with a numeric priority, a creation time, a key and an ACK flag.
 * compareTo orders by priority and then by age, so sorted collections hand out urgent, older items
 * first.
 */
package com.api.nble.service;

import com.valdatec.watch.app.utils.SecurityUtils;

/**
 * 描述：重要性排序数据结构 <BR>
 */
public class PriorityData implements Comparable<PriorityData> {


    private int priorityId;   // 优先级ID

    private byte[] data;  // 要发送的数据

    private long actionTime;  // 创建时间

    private long key;   // 对应数据的key

    /**
     * The constructor always overwrites this default.
     */
    private boolean needACK = true; // 是否需要应答

    public PriorityData(long key, int priorityId, byte[] data, boolean needACK) {
        this.priorityId = priorityId;
        this.key = key;
        // Fixed at construction, so the tie-break in compareTo reflects when the item was created.
        this.actionTime = System.currentTimeMillis();  // 当前时间毫秒
        this.data = data;
        this.needACK = needACK;
    }

    public int getPriorityId() {
        return priorityId;
    }

    public long getActionTime() {
        return actionTime;
    }

    public long getKey() {
        return key;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isNeedACK() {
        return needACK;
    }

    /**
     * 值越小优先级越高，优先级相同时时间早的在前
     */
    @Override
    public int compareTo(PriorityData another) {
        // A lower priorityId sorts first; e.g. 1 against 3 gives -2. Equal priorities fall back to
        // creation time, earlier first.
        int offset = this.priorityId - another.priorityId;
        if (offset == 0) {
            return (int) (this.actionTime - another.actionTime);
        } else {
            return offset;
        }
    }

    @Override
    public String toString() {
        return "key=" + key + " actionTime=" + actionTime + " priorityId=" + priorityId + " data=" + SecurityUtils.printHexString(data);
    }
}
