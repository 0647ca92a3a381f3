/*
 * Wraps a list of sleep records in an upload body that also carries the token and deviceID fields
 * inherited from BaseUploadDataBean.
 */
package com.valdatec.watch.app.bean.net;

import com.valdatec.watch.app.bean.db.SleepDataBean;

import java.util.List;

/**
 * 上传睡眠数据
 */

public class UploadWebSleepDataBean extends BaseUploadDataBean {

    private List<SleepDataBean> sleepDataList;

    public List<SleepDataBean> getSleepDataList() {
        return sleepDataList;
    }

    public void setSleepDataList(List<SleepDataBean> sleepDataList) {
        this.sleepDataList = sleepDataList;
    }


    @Override
    public String toString() {
        // Reads the parent's token and deviceID fields directly, so they must stay accessible from
        // this subclass.
        return "UploadWebSleepDataBean{" +
                "token='" + token + '\'' +
                ", deviceID='" + deviceID + '\'' +
                ", sleepDataList=" + sleepDataList +
                '}';
    }
}
