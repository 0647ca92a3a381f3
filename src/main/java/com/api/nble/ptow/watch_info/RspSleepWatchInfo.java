/*
 * Parses a sleep reply into a list of SleepDataBean records. The packet starts with a
 * length-prefixed phone link ID and a status byte; on a non-zero status parsing stops and the list
 * stays empty. Otherwise a type byte and a short total length follow. Then come records, each an
 * 18-byte header plus a variable detail block, read until the declared length is used up.
 * SleepWatchInfoReq reads the list from each reply and later replaces it with the records gathered
 * from all packets.
 */
package com.api.nble.ptow.watch_info;

import com.api.nble.util.BtLogger;
import com.api.nble.wtop.RspStatusEntity;
import com.valdatec.watch.app.bean.db.SleepDataBean;
import com.valdatec.watch.app.utils.SecurityUtils;

import java.util.ArrayList;
import java.util.List;

public class RspSleepWatchInfo extends RspStatusEntity {

    private final static String TAG = RspSleepWatchInfo.class.getSimpleName();
    private List<SleepDataBean> sleepDataList = new ArrayList<>();
    private String phoneLinkId;//手机唯一识别信息

    public RspSleepWatchInfo(byte[] data) {
        super(data, false);

        BtLogger.e(TAG, " readHelper " + SecurityUtils.printHexString(readHelper.getData()));

        // The link ID is a one-byte length followed by that many bytes.
        byte linkIdLength = readHelper.readByte();
        phoneLinkId = readHelper.readString(linkIdLength);

        byte status = readHelper.readByte();
        if (status != 0) {
            return;
        }

        type = readHelper.readByte();
        dataLength = readHelper.readShort();
        // Counts down the bytes left in the record area; as an int it can drop below zero, which
        // ends the loop.
        int realLength = dataLength;

        //解析手环里面时间序列的数据，每条为18字节头加上睡眠详情
        SleepDataBean dataBean ;
            while (realLength > 0) {
                dataBean = new SleepDataBean();
                dataBean.setStartTime(readHelper.readInt());
                dataBean.setEndTime(readHelper.readInt());
                dataBean.setTotalTime(readHelper.readShort());
                dataBean.setDeepTime(readHelper.readShort());
                dataBean.setLightTime(readHelper.readShort());
                dataBean.setWakeTime(readHelper.readShort());
                dataBean.setSleepQuality(readHelper.readByte());
                // The 0xFF mask makes detail sizes 128–255 positive, so a byte of 0xC8 gives 200,
                // not -56.
                int sleepDtaSize = readHelper.readByte() & 0xFF;

                dataBean.setSleepDataSize((byte) sleepDtaSize);
                // The header is 4+4+2+2+2+2+1+1 = 18 bytes. E.g. dataLength 60 with two detail
                // sizes of 12 goes 60-30 = 30, then 30-30 = 0, so two records are read.
                realLength -= sleepDtaSize + 18;
                try {
                    // Detail bytes are kept as a hex string. If reading them throws, the loop
                    // stops and that record is dropped, while records already parsed stay in the
                    // list.
                    String detail = SecurityUtils.printHexString(readHelper.readbytes(sleepDtaSize));
                    BtLogger.e(TAG, "RspSleepWatchInfo --> " + detail);
                    dataBean.setDetail(detail);
                    sleepDataList.add(dataBean);
                } catch (Exception e) {
                    BtLogger.d(TAG,"e"+e.toString());
                    break;
                }

            }

    }

    /**
     * Returns the raw packet bytes held by the reader.
     */
    public byte[] getByteData() {
        return readHelper.getData();
    }

    public List<SleepDataBean> getDataList() {
        return sleepDataList;
    }

    /**
     * SleepWatchInfoReq uses this to put the list gathered from every packet into the final reply.
     */
    public void setSleepDataList(List<SleepDataBean> sleepDataList) {
        this.sleepDataList = sleepDataList;
    }

    public String getPhoneLinkId() {
        return phoneLinkId;
    }


    public byte getType() {
        return type;
    }

    public short getDataLength() {
        return dataLength;
    }

    public byte getDataType() {
        return dataType;
    }

    private byte type;          //数据类型
    private short dataLength;    //数据总长度
    private byte dataType;


    @Override
    public String toString() {
        return "RspSleepWatchInfo{" +
                "type=" + type +
                ", dataLength=" + dataLength +
                ", dataType=" + dataType +
                ", phoneLinkId='" + phoneLinkId + '\'' +
                ", SleepDataList=" + sleepDataList +
                '}';
    }
}
