/*
 * Requests up to 29 days of sport data going back from a start date. Each packet's day count is
 * capped at 9, and the calendar moves back 10 days per packet. Rather than parsing every reply, it
 * keeps the first raw reply and appends the data bytes of later ones to it, rewriting the size
 * field so the buffer reads as one reply. When no packet is left, builderRspEntityFromData turns
 * that buffer into RspSportWatchInfo for the callback. The byte helpers find fields from the link
 * ID length in byte 0: status follows the ID, then a type byte, then the short data size.
 */
package com.api.nble.ptow.watch_info;

import com.api.nble.ptow.BasePtoWEntity;
import com.api.nble.service.CmdContant;
import com.api.nble.service.IResponse;
import com.api.nble.util.BtLogger;
import com.api.nble.util.BytesUtils;
import com.api.nble.util.BytesWriteHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SportWatchInfoReq extends BasePtoWEntity {


    private int nums  ;
    private String phone_linkId ;
    private byte[] sportData;
    private final static   String    TAG                = SportWatchInfoReq.class.getSimpleName();
    private BytesWriteHelper writeHelper ;
    private int curStepIndex;
    private int totalStep;
    private Calendar calendar;
    /**
     * The date must match yyyy-MM-dd, or the parse throws ParseException.
     */
    public SportWatchInfoReq(String phone_linkId,String date,int nums, IResponse<RspSportWatchInfo> iResponse) throws ParseException {
        super(CmdContant.USER_CMD_GET_WATCH_INFO, CmdContant.USER_CMD_GET_WATCH_INFO_ACK, iResponse);
        this.nums = nums;
        this.phone_linkId = phone_linkId;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date parse = format.parse(date);
        init(parse);

    }

    public SportWatchInfoReq(String phone_linkId,Date date,int nums, IResponse<RspSportWatchInfo> iResponse){
        super(CmdContant.USER_CMD_GET_WATCH_INFO, CmdContant.USER_CMD_GET_WATCH_INFO_ACK, iResponse);
        this.nums = nums;
        this.phone_linkId = phone_linkId;
        init(date);
    }

    /**
     * month is 1-based here and converted for Calendar; the time of day keeps the current clock.
     */
    public SportWatchInfoReq(String phone_linkId,int year,int month, int day,int nums, IResponse<RspSportWatchInfo> iResponse){
        super(CmdContant.USER_CMD_GET_WATCH_INFO, CmdContant.USER_CMD_GET_WATCH_INFO_ACK, iResponse);
        this.nums = nums;
        this.phone_linkId = phone_linkId;
        calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR,year);
        calendar.set(Calendar.MONTH,month-1);
        calendar.set(Calendar.DAY_OF_MONTH,day);
        // init() without a date keeps the calendar set above.
        init();

    }

    private void init(Date date){

        // Clamps the count to 0..29 and sets totalStep = nums / 10, allowing totalStep + 1
        // packets. E.g. 25 days gives totalStep 2 and packets with counts 9, 9 and 5.
        nums = Math.min(nums,29);
        nums = Math.max(nums,0);
        totalStep = nums / 10;

        calendar = Calendar.getInstance();
        calendar.setTime(date);
    }

    private void init(){

        nums = Math.min(nums,29);
        nums = Math.max(nums,0);
        totalStep = nums / 10;

    }

    @Override
    public void onResponse(byte[] data) {

        // The first reply is stored whole, and its status alone decides whether more packets
        // follow.
        if(sportData == null){
            sportData = data;
            if(getStatus(data) != 0 ){
                hasNext = false;
            }

        }else{
            // Later replies are merged, and a non-zero status stops the sequence while keeping
            // what was gathered.
            if(!mergeData(data)){
                hasNext = false;
            }
        }


        if (!hasNextPocker()) {
            // The merged buffer is parsed once, so the status it reports is the first reply's.
            RspSportWatchInfo rspSportWatchInfo = builderRspEntityFromData(sportData, RspSportWatchInfo.class);
            if(iResponse != null) {
                iResponse.onResponse(rspSportWatchInfo);
            }
        }
    }

    /**
     * 请求数据头部
     */

    @Override
    protected byte[] getNextPocker() {
        // Caps each packet's day count at 9.
        int reallyNums =  nums > 9 ? 9 : nums;
        writeHelper = new BytesWriteHelper();
        writeHelper.write(phone_linkId);
        writeHelper.write(WatchInfoReq.TYPE_SPORT);
        writeHelper.write((short)(calendar.get(Calendar.YEAR)));
        writeHelper.write((byte)(calendar.get(Calendar.MONTH) + 1));
        writeHelper.write((byte)(calendar.get(Calendar.DAY_OF_MONTH)));
        writeHelper.write((byte) reallyNums);
        BtLogger.i(TAG,"data="+calendar+" numDay="+reallyNums);
        // Moves the remaining count and the calendar back by 10 for the next packet.
        nums -= 10;
        calendar.add(Calendar.DATE,-10);
        curStepIndex++;
        if (writeHelper == null) {
            return null;
        }
        return writeHelper.toBytes();
    }
    @Override
    public boolean hasNextPocker(){

       return hasNext && curStepIndex < totalStep +1;
    }


    /**
     * Appends a later reply's data bytes to sportData and adds its size to the size field. It
     * returns false only on a non-zero status; a reply with size 0 or less is skipped but still
     * counts as success. The size field is rewritten before copying, so the new array carries the
     * updated total.
     */
    public boolean mergeData( byte[] newData) {
        short statu = getStatus(newData);
        if (statu == 0) {
            // 第一包数据之后的数据去掉头
            short newDataSize = getDataSize(newData);
            if(newDataSize > 0){
                int index = getStatusIndex(sportData);
                short dataSize = getDataSize(sportData);
                // E.g. sizes 198 and 66 become 264, which RspSportWatchInfo reads as 12 entries.
                writeDataSize(sportData,(short) (dataSize + newDataSize));
                byte[] mergeData  = new byte[sportData.length+newDataSize];
                System.arraycopy(sportData,0,mergeData,0,sportData.length);

                BtLogger.i(TAG,"mergeData: statusIndex="+index + " sportData.length="+sportData.length);
                // The new data starts after status, type and the two-byte size, at index + 4.
                // index is taken from sportData, so this relies on both replies carrying a link ID
                // of the same length.
                System.arraycopy(newData,index+2+2,mergeData,sportData.length,newDataSize);
                sportData = mergeData;

            }
        } else {
            return false;
        }
        return true;
    }

    private byte getStatus(byte[] data){
        int index = getStatusIndex(data);
        return data[index];
    }

    private int getStatusIndex(byte[] data){
        // Byte 0 holds the link ID length, so status sits just after the ID at length + 1.
        byte linkIdLength = data[0]; // 获取linkId长度
        return linkIdLength + 1;
    }

    // 读取后面真实Data的长度
    private short getDataSize(byte[] data){
        // The size field sits after status and type.
        return BytesUtils.readShort(data, getStatusIndex(data)+2);
    }

    private void writeDataSize(byte[] data,short datasize){
        int index = getStatusIndex(data);
        BytesUtils.writeShort(data,index+2,datasize);
    }


    @Override
    public int getPriority() {
        return 5;
    }
}
