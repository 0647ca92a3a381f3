/*
 * Parses a sport reply into per-day SportData entries. After the length-prefixed link ID and a
 * status byte come a type byte and a short data size. Parsing stops early on a non-zero status or
 * a size below 1, leaving sportDataList null. Only when the type is TYPE_SPORT is the data read as
 * dataSize / 22 fixed-length entries, and bytes beyond the last whole entry are not read.
 * SportWatchInfoReq builds this object from a merged buffer whose size field already counts the
 * entries of every packet.
 */
package com.api.nble.ptow.watch_info;

import com.api.nble.util.BtLogger;
import com.api.nble.wtop.RspStatusEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class RspSportWatchInfo extends RspStatusEntity {

    private byte[] headerData;
    private byte[] sportDatas;
    public RspSportWatchInfo(byte[] data) {
        super(data,false);

        byte linkIdLength = readHelper.readByte();
        phone_linkId = readHelper.readString(linkIdLength);

        byte status = readHelper.readByte();
        if (status != 0) {
            return;
        }

        type = readHelper.readByte();
        // A signed short widened to int, so a size above 32767 comes out negative and fails the
        // check below.
        int dataSize = readHelper.readShort();



        if(dataSize < 1 ){
            BtLogger.e(getClass().getSimpleName(),"数据位长度错误 dataSize="+dataSize);
            return;
         }
         if(type == WatchInfoReq.TYPE_SPORT) {
            // Counts whole entries only: dataSize 66 gives 3 entries, and 70 also gives 3.
            int number = dataSize / SPORT_DATA_LENGTH;
            sportDataList = new ArrayList<>();
            for (int i = 0; i < number; i++) {
                SportData sportData = new SportData();
                // Entry layout, 22 bytes: a year short and month and day bytes, then step int,
                // floor short, and distance, calorie and activity ints (2+1+1+4+2+4+4+4).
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

    /**
     * One day's totals as read from the watch; month is 1-based as sent.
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

            return "Year="+year +" month="+month+" day="+day+
          " step="+step+" floor="+floor+" distance="+distance+
          "  calorie="+calorie+" activity="+activity;
        }

        public int getStep() {
            return step;
        }

        public int getDistance() {
            return distance;
        }

        public int getCalorie() {
            return calorie;
        }


        /**
         * Converts month with month-1 because Calendar months are 0-based, and returns epoch
         * millis in the default time zone. Hour and minute are zeroed; seconds and milliseconds
         * are not set here and keep the current time's values.
         */
        public long getDate(){
            Calendar instance = Calendar.getInstance();
            instance.set(year,month-1,day,0,0);
            return instance.getTimeInMillis();
        }


    }
    public byte[] getByteData() {
        return readHelper.getData();
    }


    /**
     * Null when the reply failed, had no data or was not of the sport type.
     */
    public ArrayList<SportData> getSportDataList() {
        return sportDataList;
    }

    private ArrayList<SportData> sportDataList;



    public String getPhone_linkId() {
        return phone_linkId;
    }

    private   String    phone_linkId       ; //手机标识ID

    private   byte      type               ; //data数据类型
    /**
     * Must equal the 22 bytes read per entry in the constructor.
     */
    private final static   short     SPORT_DATA_LENGTH         = 22; //每条运动数据长度

    private static final   String    TAG                = "RspSportWatchInfo";

    @Override
    public String toString() {
        return "RspSportWatchInfo{" +
                "type=" + type +
                ", phone_linkId='" + phone_linkId + '\'' +
                ", sportDataList=" + sportDataList +
                ", headerData=" + Arrays.toString(headerData) +
                ", sportDatas=" + Arrays.toString(sportDatas) +
                '}';
    }
}
