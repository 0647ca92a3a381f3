/*
 * Sends the phone's time, time zone offset and system language to the watch at priority 1. The
 * constructor fixes the calendar at the given timestamp in the default time zone and reads the
 * zone and language once. The packet is built from those stored values.
 */
package com.api.nble.ptow;

import com.api.nble.service.CmdContant;
import com.api.nble.service.IResponse;
import com.api.nble.util.BtLogger;
import com.api.nble.util.BytesWriteHelper;
import com.api.nble.wtop.RspSyncTime;
import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.utils.LanguageUtil;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Description: 同步手机时间到手表
 */
public class ReqSyncTime extends BasePtoWEntity {

    private Calendar calendar;

    private int systemLanguae;

    private TimeZone mTZ;

    public ReqSyncTime(long timeStamp, IResponse<RspSyncTime> iResponse) {
        super(CmdContant.SYS_CMD_SYNC_TIME, CmdContant.SYS_CMD_SYNC_TIME_ACK, iResponse);
        // Captured once, so a packet built later still carries this timestamp and not the time of
        // sending.
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        mTZ = TimeZone.getDefault();
        systemLanguae = LanguageUtil.getSystemLanguae(MaibuWatchApplication.getContext());
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    protected byte[] getNextPocker() {
        BytesWriteHelper writeHelper = new BytesWriteHelper();
        writeHelper.write((short) calendar.get(Calendar.YEAR));
        // Calendar months start at 0, so adding 1 sends January as 1.
        writeHelper.write((byte) (calendar.get(Calendar.MONTH) + 1));
        writeHelper.write((byte) calendar.get(Calendar.DAY_OF_MONTH));
        // Calendar counts Sunday as 1, so subtracting 1 sends Sunday as 0 and Saturday as 6.
        writeHelper.write((byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1));
        writeHelper.write((byte) calendar.get(Calendar.HOUR_OF_DAY));
        writeHelper.write((byte) calendar.get(Calendar.MINUTE));
        writeHelper.write((byte) calendar.get(Calendar.SECOND));
        writeHelper.write((byte) 1);
        // The raw offset in minutes leaves daylight saving out; for example, UTC+8 gives 28800000
        // / 60000 = 480.
        writeHelper.write((short) (mTZ.getRawOffset() / (60 * 1000)));
        // The language code is narrowed to one byte.
        writeHelper.write((byte) systemLanguae);
        // Seven zero bytes end the packet.
        for (int i = 0; i < 7; i++) {
            writeHelper.write((byte) 0);
        }
        BtLogger.i("ReqSyncTime", "writeHelper.toBytes()=" + writeHelper.toBytes());
        return writeHelper.toBytes();
    }
}
