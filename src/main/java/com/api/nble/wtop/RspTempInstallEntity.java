/*
 * Parses an install-progress reply. After a zero status it skips one byte, then reads the app id,
 * the total and received sizes as ints, and the receive space as a short.
 */
package com.api.nble.wtop;

public class RspTempInstallEntity extends RspStatusEntity {
    private int app_id_value;
    private int total_size;// 文件总长度
    private int recv_size;// 已接受长度 （app实际已经发送的长度）

    private short req_size;// MCU接受空间

    public RspTempInstallEntity(byte[] data) {
        super(data);
        if (status != 0) {
            return;
        }
        readHelper.readByte();
        app_id_value = readHelper.readInt();
        total_size = readHelper.readInt();
        recv_size = readHelper.readInt();
        req_size = readHelper.readShort();
    }

    public int getApp_id_value() {
        return app_id_value;
    }

    public int getTotal_size() {
        return total_size;
    }

    public int getRecv_size() {
        return recv_size;
    }

    public short getReq_size() {
        return req_size;
    }

}
