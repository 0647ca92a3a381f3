/*
 * Parses a watch's sleep record from a byte buffer, reading fields in a fixed order through
 * BytesReadHelper. The layout is a count byte, a skipped length short, two sleep-duration shorts,
 * four single-byte fields, then two timestamps of seven shorts each, for 39 bytes in all. Each
 * timestamp is turned into epoch milliseconds by getDate, and the result is exposed through a
 * SleepData instance.
 */
package com.api.nble.wtop.watch_info;

import com.api.nble.util.BytesReadHelper;

import java.util.Calendar;

public class RspSleepWatchInfo {

    private byte    dataNumber ;
    private SleepData  mSleepData ;
    public RspSleepWatchInfo(byte[] buf)
    {
        BytesReadHelper     readHelper = new BytesReadHelper(buf) ;
        // The read order below is the wire layout; reordering or dropping any read shifts every
        // later field.
        this.dataNumber = readHelper.readByte() ;
        // total length, not used
        readHelper.readShort() ;

        mSleepData = new SleepData() ;
        mSleepData.deepSleep = readHelper.readShort() ;
        mSleepData.shallowSleep = readHelper.readShort() ;
        // These four fields come from readByte and widen from a signed byte, so raw values of 0x80
        // and above become negative ints.
        mSleepData.wakeCount  = readHelper.readByte() ;
        mSleepData.sleepQuality = readHelper.readByte() ;
        mSleepData.flag = readHelper.readByte() ;
        mSleepData.reserved = readHelper.readByte() ;

        // The seven shorts appear in year, month, day, week, hour, minute, second order; the sleep
        // time comes first, then the wake time.
        int year  = readHelper.readShort() ;
        int month = readHelper.readShort() ;
        int day   = readHelper.readShort() ;
        int week  = readHelper.readShort()  ;
        int hour   = readHelper.readShort()  ;
        int minute   = readHelper.readShort()  ;
        int second    = readHelper.readShort()  ;
        mSleepData.sleepTime = getDate(year,month,day,week,hour,minute,second) ;

        // The same local variables are reused for the wake timestamp once sleepTime has been
        // computed.
        year  = readHelper.readShort() ;
        month = readHelper.readShort() ;
        day   = readHelper.readShort() ;
        week  = readHelper.readShort()  ;
        hour   = readHelper.readShort()  ;
        minute   = readHelper.readShort()  ;
        second    = readHelper.readShort()  ;
        mSleepData.wakeTime = getDate(year,month,day,week,hour,minute,second) ;

    }
    /**
     * Month is converted to Calendar's zero-based form, for example 3 becomes 2; the day of month
     * is 1-based in both. Week is read but not used, and any field not set keeps the current clock
     * value.
     */
    private  long  getDate(int year,int month,int day,int week,int h,int m,int s)
    {
       Calendar calendar = Calendar.getInstance() ;
        // Calendar is lenient by default, so out-of-range fields roll over instead of throwing;
        // for example, month 0 becomes -1 and yields December of the previous year.
        calendar.set(year,month-1,day,h,m,s) ;
        return  calendar.getTimeInMillis() ;

    }

    /**
     * As an inner class, each SleepData keeps a reference to its enclosing RspSleepWatchInfo, and
     * the constructor creates exactly one per response.
     */
    public class SleepData
    {
        int     deepSleep ;
        int     shallowSleep ;
        int     wakeCount ;
        int     sleepQuality ;
        int     flag ;
        int     reserved ;
        long     sleepTime ;
        long     wakeTime ;

        @Override
        public String toString() {
            return "SleepData{" +
                    "deepSleep=" + deepSleep +
                    ", shallowSleep=" + shallowSleep +
                    ", wakeCount=" + wakeCount +
                    ", sleepQuality=" + sleepQuality +
                    ", flag=" + flag +
                    ", reserved=" + reserved +
                    ", sleepTime=" + sleepTime +
                    ", wakeTime=" + wakeTime +
                    '}';
        }

        public int getDeepSleep() {
            return deepSleep;
        }

        public int getShallowSleep() {
            return shallowSleep;
        }

        public int getSleepQuality() {
            return sleepQuality;
        }

        public long getSleepTime() {
            return sleepTime;
        }

        public int getWakeCount() {
            return wakeCount;
        }

        public long getWakeTime() {
            return wakeTime;
        }
    }

    /**
     * Never null after construction, because the constructor always assigns mSleepData.
     */
    public SleepData getmSleepData() {
        return mSleepData;
    }
}
