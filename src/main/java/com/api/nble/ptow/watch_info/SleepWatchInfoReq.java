/*
 * Requests up to 29 days of sleep data going back from the given date, with at most 3 days per
 * packet. Each getNextPocker call writes the link ID, TYPE_SLEEP, the current calendar date and a
 * day count. It then moves both the calendar and the remaining count back by 3 and bumps
 * curStepIndex. onResponse parses each reply with RspSleepWatchInfo and collects its records.
 * After the last packet, or after a failed or empty reply, the caller gets the final reply
 * carrying every collected record.
 */
package com.api.nble.ptow.watch_info;

import com.api.nble.ptow.BasePtoWEntity;
import com.api.nble.service.CmdContant;
import com.api.nble.service.IResponse;
import com.api.nble.util.BtLogger;
import com.api.nble.util.BytesWriteHelper;
import com.valdatec.watch.app.bean.db.SleepDataBean;
import com.valdatec.watch.app.utils.DateUtil;
import com.valdatec.watch.app.utils.SecurityUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SleepWatchInfoReq extends BasePtoWEntity {

    private static final String TAG_SLEEP = SleepWatchInfoReq.class.getSimpleName();
    private String phoneLinkId ;

    private int nums  ;
    private BytesWriteHelper writeHelper ;
    /**
     * Counts packets sent so far; hasNextPocker allows totalStep + 1 of them.
     */
    private int curStepIndex;
    private int totalStep;
    private Calendar calendar;
    private Date date;

    private List<SleepDataBean> sleepDataBeanLists = new ArrayList<>();

    public SleepWatchInfoReq(String phoneLinkId,Date date,int nums, IResponse<RspSleepWatchInfo> iResponse) {
        super(CmdContant.USER_CMD_GET_WATCH_INFO, CmdContant.USER_CMD_GET_WATCH_INFO_ACK, iResponse);
        this.phoneLinkId = phoneLinkId;
        this.date = date;
        this.nums = nums;
        init(date);
        BtLogger.e(TAG_SLEEP, "------> 睡眠数据请求 " + nums + " 天 ： -> " + DateUtil.date2StrFormat(date,"yyyy年MM月dd日 HH:mm"));
    }

    @Override
    protected byte[] getNextPocker() {

        // Caps each packet at 3 days, so the last packet carries the remainder.
        int reallyNums = nums > 3 ? 3 : nums;

        writeHelper = new BytesWriteHelper();
        writeHelper.write(phoneLinkId);
        writeHelper.write(WatchInfoReq.TYPE_SLEEP);
        writeHelper.write((short) (calendar.get(Calendar.YEAR)));
        writeHelper.write((byte)(calendar.get(Calendar.MONTH) + 1));
        writeHelper.write((byte)(calendar.get(Calendar.DAY_OF_MONTH)));
        writeHelper.write((byte) reallyNums);

        nums -= 3;
        // The next packet starts 3 days earlier. E.g. with the 10th and nums 7, packets start on
        // the 10th, 7th and 4th with counts 3, 3 and 1.
        calendar.add(Calendar.DATE,-3);
        curStepIndex++;
        BtLogger.e(TAG_SLEEP, " 请求数据 " + DateUtil.date2StrFormat(date, "yyyy-MM-dd HH:mm") +
                " --> " + SecurityUtils.printHexString(writeHelper.toBytes()));

        if (writeHelper == null) {
            return null;
        }
        return writeHelper.toBytes();
    }
    private void init(Date date){

        // Clamps the count to 0..29, then sets totalStep = nums / 3. For example, 7 days gives
        // totalStep 2 and three packets of 3, 3 and 1 days, and 6 days also gives three packets,
        // the third with a count of 0.
        nums = Math.min(nums,29);
        nums = Math.max(nums,0);
        totalStep = nums / 3;

        calendar = Calendar.getInstance();
        calendar.setTime(date);
    }

    @Override
    public void onResponse(byte[] data) {
        BtLogger.e(TAG_SLEEP, " onResponse--> " + SecurityUtils.printHexString(data));
        RspSleepWatchInfo rspSleepWatchInfo = new RspSleepWatchInfo(data);
        BtLogger.e(TAG_SLEEP, " rspSleepWatchInfo--> " + rspSleepWatchInfo.toString());
        List<SleepDataBean> dataList = rspSleepWatchInfo.getDataList();

        // A failed status or a reply with no records ends the sequence early, and records from
        // earlier packets are still delivered.
        if (rspSleepWatchInfo.getStatus() != 0 || dataList == null || dataList.size() == 0) {
            hasNext =  false ;

        }else{
            sleepDataBeanLists.addAll(rspSleepWatchInfo.getDataList());
        }

        if (!hasNextPocker()) {
            if (iResponse != null) {
                // The last reply object carries the full list from every packet.
                rspSleepWatchInfo.setSleepDataList(sleepDataBeanLists);
                iResponse.onResponse(rspSleepWatchInfo);
            }
        }
    }

    @Override
    public boolean hasNextPocker() {

        // hasNext is cleared by a failed or empty reply, while the index limit ends a full run.
        return hasNext && curStepIndex < totalStep +1;
    }

    @Override
    public int getPriority() {
        return 5;
    }

}
