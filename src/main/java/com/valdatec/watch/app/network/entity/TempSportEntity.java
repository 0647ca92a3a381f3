package com.valdatec.watch.app.network.entity;

/**
 * One third-party data send to the watch, kept in memory for the sport test screen
 * (TestSportActivity): when it was answered and the result the watch or the link gave.
 */
public class TempSportEntity {

    /**
     * When the result came back, in milliseconds since the epoch.
     */
    private long time;

    /**
     * The watch's reply status (0 is success), or the send error code when no reply came.
     */
    private int result;

    /**
     * time and result are fixed at creation; the class has no setters.
     */
    public TempSportEntity(long time, int result) {
        this.time = time;
        this.result = result;
    }

    public long getTime() {
        return time;
    }

    public int getResult() {
        return result;
    }
}
