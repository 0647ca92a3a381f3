/*
 * Holds one web-sync task sent down by an app: fetch a URL, optionally narrow the response with a
 * filter string, and push the result to the watch as a cloud notification through BizManager.
 * action decides whether the task runs once (id set to -1, never stored) or is saved through the
 * DAO and handed to AlarmTaskUtils for repeated runs. Each run goes through startWebRequest, which
 * reads the stored row via isNeedToSend to skip values already delivered, and cacheLastValue
 * writes the new value back only after the watch accepts it. Static helpers start, cancel or
 * delete every stored task as the Bluetooth link and app state change, and Parcelable lets a task
 * be passed between components.
 */
package com.valdatec.watch.app.network.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.api.nble.ptow.ReqPhoneNotify;
import com.api.nble.ptow.notify.CloudNotifyData;
import com.api.nble.ptow.notify.NotifyToWatch;
import com.api.nble.service.BizManager;
import com.api.nble.service.IResponse;
import com.api.nble.util.AlarmTaskUtils;
import com.api.nble.wtop.RspStatusEntity;
import com.valdatec.watch.app.network.FromHttp;
import com.valdatec.watch.app.network.dao.WebSyncEntityDao;
import com.valdatec.watch.app.utils.FindJsonKeyStrings;
import com.valdatec.watch.app.utils.LoggerUtils;
import com.valdatec.watch.app.utils.SecurityUtils;

import org.apache.log4j.Logger;

import java.util.List;

/**
 * 用来保存一条从App设置下来的同步网络任务
 */
public class WebSyncEntity implements Parcelable{

    private static final String TAG = WebSyncEntity.class.getSimpleName();
    // App设置数据下来的时候，只用下发一次的ID为该值
    private static final long ID_ONLY_ONCE = -1L;    // 只是用来表示只用下发一次的，并不会保存到数据库
    public static final int TIME_MIN = 5;

    /**
     * Set by action from insertOrReplace or to ID_ONLY_ONCE; also used as the Volley request tag,
     * so onBleDisconnect can cancel a task's pending request by it.
     */
    private Long id;                    // 同步任务的ID号
    private Long appId;                    // App的ID号，方便根据APPid来取消同步任务
    private Integer data_type;            // 数据类型
    /**
     * A value of 0 selects the one-shot path in action; any other value makes the task persistent.
     */
    private Integer sync_time;            // 同步时间
    private String filter_value;        // json解析值
    private Integer url_identify;        // url的标识，在APP的同步任务下的唯一标识 （下发的时候需要的）
    private String url_value;            // url请求定位
    /**
     * Written to the stored row only after the watch answers status 0, and reset to "" when action
     * replaces an existing row.
     */
    private String last_value;            // 上一次同步的数据的值，用来与现在的数据进行匹对

    public WebSyncEntity() {
    }

    public WebSyncEntity(Long id) {
        this.id = id;
    }

    public WebSyncEntity(Long id, Long appId, Integer data_type, Integer sync_time, String filter_value, Integer url_identify, String url_value, String last_value) {
        this.id = id;
        this.appId = appId;
        this.data_type = data_type;
        this.sync_time = sync_time;
        this.filter_value = filter_value;
        this.url_identify = url_identify;
        this.url_value = url_value;
        this.last_value = last_value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public Integer getData_type() {
        return data_type;
    }

    public void setData_type(Integer data_type) {
        this.data_type = data_type;
    }

    public Integer getSync_time() {
        return sync_time;
    }

    public void setSync_time(Integer sync_time) {
        this.sync_time = sync_time;
    }

    public String getFilter_value() {
        return filter_value;
    }

    public void setFilter_value(String filter_value) {
        this.filter_value = filter_value;
    }

    public Integer getUrl_identify() {
        return url_identify;
    }

    public void setUrl_identify(Integer url_identify) {
        this.url_identify = url_identify;
    }

    public String getUrl_value() {
        return url_value;
    }

    public void setUrl_value(String url_value) {
        this.url_value = url_value;
    }

    public String getLast_value() {
        return last_value;
    }

    public void setLast_value(String last_value) {
        this.last_value = last_value;
    }

    // 开始获取网络，分析数据，发送到手机
    public void startWebRequest(final BizManager bizManager, final Context context) {
        Log.i(TAG, "startWebRequest: " + this.toString());
        StringRequest done = new StringRequest(url_value, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                Log.i(TAG, "startWebRequest onResponse: result=" + result);
                // An empty body sends nothing and caches nothing, so last_value is unchanged.
                if (!TextUtils.isEmpty(result)) {
                    String value = "";
                    if (TextUtils.isEmpty(filter_value)) {
                        // 如果过滤值为空的话，不用过滤，直接返回
                        value = result;
                    } else {
                        FindJsonKeyStrings json = new FindJsonKeyStrings();
                        // 第一步，获取过滤之后得出的字符串
                        value = json.findStringsFromInnerLast(result, filter_value);
                    }
                    // A non-empty value, filtered or not, is checked against the cache. A value
                    // already sent is cleared to "", so the send block below is skipped.
                    if (!(TextUtils.isEmpty(value)) && !(isNeedToSend(value))) {
                        // 与缓存的值相同，不用下发
                        value = "";
                        Log.d(TAG, "startWebRequest onResponse: 数据与缓存一\ufffd????? 不用下发");
                        LoggerUtils.debug(Logger.getLogger(WebSyncEntity.class), " url_value=" + url_value + " 数据与缓存一\ufffd????? 不用下发");
                    }
                    if (!TextUtils.isEmpty(value)) {
                        // The callback below can only capture effectively final locals, and value
                        // is reassigned above, so the final copy is needed.
                        final String cacheString = value;
                        LoggerUtils.debug(Logger.getLogger(WebSyncEntity.class), " url_value=" + url_value + " value=" + value);
                        NotifyToWatch notifyToWatch = new CloudNotifyData(value);
                        Log.i(TAG, "startWebRequest onResponse: appId=" + appId.intValue());
                        ReqPhoneNotify reqPhoneNotify = new ReqPhoneNotify(notifyToWatch, appId.intValue(), new IResponse<RspStatusEntity>() {
                            @Override
                            public void onResponse(RspStatusEntity response) {
                                Log.i(TAG, "startWebRequest 手机通知响应 status=" + (int) response.getStatus());
                                // Caching only on status 0 means a value the watch did not accept
                                // is sent again on the next run. Example: stored "12", fetch "13",
                                // send, status 0, row becomes "13"; the next fetch of "13" is
                                // cleared by isNeedToSend and skipped.
                                if (response.getStatus() == 0) {
                                    cacheLastValue(cacheString);
                                } else if (response.getStatus() == 15) {
                                    // APP 删除了，需要移除同步服务
                                    removeSyncByAppId(context, appId);
                                }
                            }

                            @Override
                            public void onException(int error) {
                                // Nothing is cached on failure, so the same value is tried again
                                // on the next run.
                                Log.i(TAG, "startWebRequest 手机通知响应 error=" + error);
                            }
                        });
                        // 发送通知到手机
                        bizManager.sendReq(reqPhoneNotify);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Only logged; there is no retry here, and the next scheduled run fetches again.
                Log.i(TAG, "startWebRequest onErrorResponse: " + volleyError);
            }
        });
        // One-shot tasks all share the tag -1; onBleDisconnect cancels only by the ids of stored
        // rows.
        done.setTag(id);
        FromHttp.getInstance().getmRequestQueue().add(done);
    }

    /**
     * 判断是否需要下发
     * 在这儿 id号为-1，也就是非数据库的保存的不用判断，直接下发
     * @param curValue 当前获取的值
     * @return true 需要下发， false 不用下发
     */
    private boolean isNeedToSend(String curValue) {
        // Reads last_value from the stored row rather than this object's field, so a value cached
        // through another instance of the same task is seen. A missing row returns false, which
        // stops a deleted task from sending; the caller has already made curValue non-empty.
        boolean isNeedToSend = true;
        if (id != ID_ONLY_ONCE) {
            // 如果是数据库的保存
            WebSyncEntityDao webSyncEntityDao = SecurityUtils.getDaoSession().getWebSyncEntityDao();
            WebSyncEntity webSyncEntity = webSyncEntityDao.queryBuilder().where(WebSyncEntityDao.Properties.Id.eq(id)).unique();
            if (webSyncEntity != null) {
                //经过检查，ID存在数据库中，再判断数据是否与数据库值相等
                if (curValue.equals(webSyncEntity.getLast_value())) {
                    // 如果相等，则返回false，不需要下发
                    isNeedToSend = false;
                }
            } else {
                // 数据库中已不存在该任务，不下发
                isNeedToSend = false;
            }
        }
        return isNeedToSend;
    }

    // 缓存上一次同步网络后得出的该字段
    private void cacheLastValue(String curValue) {
        // Only the database row is updated; this object's own last_value field is not changed.
        if (id != ID_ONLY_ONCE) {
            // 如果是数据库的保存
            Log.i(TAG, "cacheLastValue: ");
            WebSyncEntityDao webSyncEntityDao = SecurityUtils.getDaoSession().getWebSyncEntityDao();
            WebSyncEntity webSyncEntity = webSyncEntityDao.queryBuilder().where(WebSyncEntityDao.Properties.Id.eq(id)).unique();
            // If the row was deleted between the send and this reply, unique() returns null and
            // there is nothing to cache.
            if (webSyncEntity != null) {
                webSyncEntity.setLast_value(curValue);
                webSyncEntityDao.update(webSyncEntity);
            }
        }
    }

    /**
     * 设置数据保存到数据库
     */
    public void action(Context c) {
        // Sync time 0 means run once: the task gets ID_ONLY_ONCE and is scheduled without being
        // stored.
        if (this.sync_time == 0) {
            // 只下发一次，不保存到数据库
            this.id = ID_ONLY_ONCE;
            AlarmTaskUtils.startWebSync(c, this);
        } else {
            // 数据有效保存
            WebSyncEntityDao webSyncEntityDao = SecurityUtils.getDaoSession().getWebSyncEntityDao();
            // Tasks are matched by the appId and url_identify pair, so sending the same pair again
            // replaces the task instead of adding a second one.
            WebSyncEntity webSyncEntity = webSyncEntityDao.queryBuilder().where(WebSyncEntityDao.Properties.AppId.eq(appId)
                    , WebSyncEntityDao.Properties.Url_identify.eq(url_identify)).unique();
            if (webSyncEntity != null) {
                // 已经保存过存在的，替换旧的数据
                Log.i(TAG, "action: 已经存在了，替换");
                webSyncEntity.setUrl_value(this.url_value);
                webSyncEntity.setFilter_value(this.filter_value);
                webSyncEntity.setSync_time(this.sync_time);
                webSyncEntity.setData_type(this.data_type);
                // Clearing the cache makes the first fetch after a replacement be sent even if it
                // equals the value cached for the old URL. Example: app 7, url_identify 2 sent
                // again with a new url keeps its row id and gets the new fields and an empty
                // last_value.
                webSyncEntity.setLast_value("");
            } else {
                // 没有存储过
                webSyncEntity = this;
            }
            // The local id hides the field; it is the row id returned by the DAO, written back so
            // the scheduled task carries the id that isNeedToSend and cacheLastValue look up.
            long id = webSyncEntityDao.insertOrReplace(webSyncEntity);
            Log.i(TAG, "action: 数据库id=" + id);
            webSyncEntity.setId(id);
            // 开启服务
            AlarmTaskUtils.startWebSync(c, webSyncEntity);
        }
    }

    /**
     * 移出所有appId 为 xxx 的同步任务
     */
    public static void removeSyncByAppId(Context c, long appId) {
        // Each alarm is cancelled before its row is deleted; an appId with no tasks does nothing.
        Log.i(TAG, "WebSyncEntity removeSyncByAppId: ");
        WebSyncEntityDao webSyncEntityDao = SecurityUtils.getDaoSession().getWebSyncEntityDao();
        List<WebSyncEntity> webSyncEntityList = webSyncEntityDao.queryBuilder().where(WebSyncEntityDao.Properties.AppId.eq(appId)).list();
        for (WebSyncEntity w : webSyncEntityList) {
            AlarmTaskUtils.cancelWebSync(c, w);
            webSyncEntityDao.delete(w);
        }
    }

    /**
     * 当蓝牙连接上手环的时候，重新设置定时任务
     */
    public static void onBleConnect(Context c) {
        // Schedules every stored row again; one-shot tasks were never stored, so they are not
        // restarted.
        Log.i(TAG, "WebSyncEntity onBleConnect: ");
        WebSyncEntityDao webSyncEntityDao = SecurityUtils.getDaoSession().getWebSyncEntityDao();
        List<WebSyncEntity> webSyncEntityList = webSyncEntityDao.queryBuilder().list();
        for (WebSyncEntity items : webSyncEntityList) {
            Log.i(TAG, "WebSyncEntity 设置定时任务: " + items.toString());
            AlarmTaskUtils.startWebSync(c, items);
        }
    }

    /**
     * 蓝牙断开连接，移除所有的定时任务
     */
    public static void onBleDisconnect(Context c) {
        // Cancels each stored task's alarm and any request queued under its id, but keeps the rows
        // so onBleConnect can restart them.
        Log.i(TAG, "WebSyncEntity onBleDisconnect: ");
        WebSyncEntityDao webSyncEntityDao = SecurityUtils.getDaoSession().getWebSyncEntityDao();
        List<WebSyncEntity> webSyncEntityList = webSyncEntityDao.queryBuilder().list();
        for (WebSyncEntity items : webSyncEntityList) {
            AlarmTaskUtils.cancelWebSync(c, items);
            Log.i(TAG, "WebSyncEntity 移除定时任务: " + items.toString());
            FromHttp.getInstance().getmRequestQueue().cancelAll(items.getId());
        }
    }

    @Override
    public String toString() {
        // Used by the log calls; it prints every field, last_value included.
        return "id=" + id + " appId=" + appId
                + " url_identify=" + url_identify
                + " data_type=" + data_type
                + " sync_time=" + sync_time
                + " filter_valu=" + filter_value
                + " url_value=" + url_value
                + " last_value=" + last_value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps null for the boxed fields; the write order must match the Parcel
        // constructor exactly, or fields are read into the wrong members.
        dest.writeValue(this.id);
        dest.writeValue(this.appId);
        dest.writeValue(this.data_type);
        dest.writeValue(this.sync_time);
        dest.writeString(this.filter_value);
        dest.writeValue(this.url_identify);
        dest.writeString(this.url_value);
        dest.writeString(this.last_value);
    }

    protected WebSyncEntity(Parcel in) {
        // Reads the fields in the same order writeToParcel wrote them.
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.appId = (Long) in.readValue(Long.class.getClassLoader());
        this.data_type = (Integer) in.readValue(Integer.class.getClassLoader());
        this.sync_time = (Integer) in.readValue(Integer.class.getClassLoader());
        this.filter_value = in.readString();
        this.url_identify = (Integer) in.readValue(Integer.class.getClassLoader());
        this.url_value = in.readString();
        this.last_value = in.readString();
    }

    /**
     * Android uses this creator to rebuild the task from a Parcel and to size arrays of it.
     */
    public static final Parcelable.Creator<WebSyncEntity> CREATOR = new Parcelable.Creator<WebSyncEntity>() {
        @Override
        public WebSyncEntity createFromParcel(Parcel source) {
            return new WebSyncEntity(source);
        }

        @Override
        public WebSyncEntity[] newArray(int size) {
            return new WebSyncEntity[size];
        }
    };
}
