/*
 * Wraps a list of daily sport records in an upload body that also carries the token and deviceID
 * fields inherited from BaseUploadDataBean.
 */
package com.valdatec.watch.app.bean.net;

import com.valdatec.watch.app.bean.db.DaySportDataBean;

import java.util.List;

/**
 * 上传日数据
 */

public class UploadDaySportDataBean extends BaseUploadDataBean {

    private List<DaySportDataBean> daySportsDataList;

    public List<DaySportDataBean> getDaySportsDataList() {
        return daySportsDataList;
    }

    public void setDaySportsDataList(List<DaySportDataBean> daySportsDataList) {
        this.daySportsDataList = daySportsDataList;
    }

    @Override
    public String toString() {
        // Reads token and deviceID straight from the parent's fields, so those fields must stay
        // visible to subclasses.
        return "UploadDaySportDataBean{" +
                "token='" + token + '\'' +
                ", deviceID='" + deviceID + '\'' +
                ", daySportsDataList=" + daySportsDataList +
                '}';
    }
}
