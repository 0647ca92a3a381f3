/*
 * Parses a sport-watch info response into per-day sport records. The constructor passes the bytes
 * to RspStatusEntity and then reads them in order through the shared readHelper: a link-id length
 * byte, the link-id string, a status byte, and, only when status is 0, a type byte, a short
 * payload length and fixed-width records. Each read advances readHelper, so the order of reads
 * must match the wire layout exactly. sportDataList stays null unless status is 0, dataSize is at
 * least 1 and type equals WatchInfoReq.TYPE_SPORT.
 */
package com.api.nble.wtop.watch_info;

import android.util.Log;

import com.api.nble.ptow.watch_info.WatchInfoReq;
import com.api.nble.wtop.RspStatusEntity;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 运动手表 详细数据
 */
public class RspSportWatchInfo extends RspStatusEntity {
    private byte type;        // 数据类型
    private byte[] sportDatas;//运动手表 各种运动数据
    private byte[] headerData;
    private String phone_linkId;
    private ArrayList<SportData> sportDataList;

    /**
     * One 22-byte record. Its fields are filled directly by the constructor in wire order: short
     * year, byte month, byte day, int step, short floor, int distance, int calorie and int
     * activity.
     */
    public class SportData{
        int year;
        int month;
        int day;
        int step;
        int floor;
        int distance;
        int calorie;
        int activity;

        @Override
        public String toString() {
            return "Year="+year +" month="+month+" day="+day+" step="+step+" floor="+floor+" distance="+distance+"  calorie="+calorie+" activity="+activity;
        }

        public int getStep(){
            return step;
        }

        public int getDistance(){
            return  distance;
        }

        public int getCalorie(){
            return  calorie;
        }

        /**
         * month is stored 1-based while Calendar months are 0-based, so month 3 becomes index 2.
         * This overload sets only up to minutes, so seconds and milliseconds keep the values of
         * the current time taken from getInstance.
         */
        public long getDate(){
            Calendar calendar = Calendar.getInstance();
            calendar.set(year,month-1,day,0,0);
            return calendar.getTimeInMillis();
        }
    }

    public RspSportWatchInfo(byte[] data) {
        super(data,false);

        // The length is a signed byte, and the next read takes exactly that many bytes as the link
        // id.
        byte linkId_leng = readHelper.readByte();

        phone_linkId = readHelper.readString(linkId_leng);

        int type_status = readHelper.readByte();

        // Any non-zero status skips the rest of the payload, leaving type at 0 and sportDataList
        // null.
        if(type_status == 0){
            type = readHelper.readByte();

            int dataSize = readHelper.readShort();
            if(dataSize < 1){
                Log.e(this.getClass().getSimpleName(),"数据位长度错误 dataSize="+dataSize);
            }else {
                if(type == WatchInfoReq.TYPE_SPORT){
                    /*道理不应该这样的 用宽度写死了的*/
                    int nums  = dataSize/22;
                    sportDataList = new ArrayList<SportData>();
                    // Record count is dataSize/22, with 2+1+1+4+2+4+4+4 = 22 bytes per record. For
                    // example, dataSize 66 gives 3 records, and 70 also gives 3, with the 4
                    // leftover bytes left unread.
                    for(int i =0;i<nums;i++){
                        SportData sportData = new SportData();
                        sportData.year = readHelper.readShort();
                        sportData.month = readHelper.readByte();
                        sportData.day = readHelper.readByte();
                        sportData.step = readHelper.readInt();

                        sportData.floor = readHelper.readShort();
                        sportData.distance = readHelper.readInt();

                        sportData.calorie = readHelper.readInt();
                        sportData.activity = readHelper.readInt();
                        sportDataList.add(sportData);
                    }
                }
            }
        }

    }

    /**
     * Returns the byte array held by readHelper, the same source the constructor parsed.
     */
    public byte[] getByteData() {
        return readHelper.getData();
    }

    /**
     * Null when the payload was not a valid sport-type response, as described for the constructor.
     */
    public ArrayList<SportData> getSportDataList() {
        return sportDataList;
    }

    public String getPhone_linkId() {
        return phone_linkId;
    }
}
