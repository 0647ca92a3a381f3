/*
 * Holds one city row found by GpsToCity, with the latitude and longitude differences between that
 * city and the queried point.
 */
package com.api.nble.util;

public class GpsCityInfo{
    private int id;
    private String name;
    private String namePinYin;
    // GPS 当前地理位置与源GPS地理位置的距离差
    private double distanceDiff=-1;

    /** 北纬的差 */
    private double diffWeidu;
    /** 东经的差 */
    private double diffJingdu;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamePinYin() {
        return namePinYin;
    }

    public void setNamePinYin(String namePinYin) {
        this.namePinYin = namePinYin;
    }

    public double getDiffWeidu() {
        return diffWeidu;
    }

    public void setDiffWeidu(double diffWeidu) {
        this.diffWeidu = diffWeidu;
    }

    public double getDiffJingdu() {
        return diffJingdu;
    }

    public void setDiffJingdu(double diffJingdu) {
        this.diffJingdu = diffJingdu;
    }

    /**
     * -1 means no distance was set, so the Euclidean distance in degrees is computed from the two
     * differences: 3 and 4 give 5. A blank instance has both differences 0 and so reports 0.
     */
    public double getDistanceDiff() {
        if(this.distanceDiff != -1)
            return this.distanceDiff;
        return Math.sqrt(Math.pow(diffWeidu,2)+Math.pow(diffJingdu,2));
    }

    /**
     * Passing -1 brings back the computed distance.
     */
    public void setDistanceDiff(double distanceDiff) {
        this.distanceDiff = distanceDiff;
    }
    
    @Override
    public String toString() {
    	return "ID:"+this.id+" name="+this.name+" namePinYin="+this.namePinYin+" diff="+this.getDistanceDiff();
    }
}
