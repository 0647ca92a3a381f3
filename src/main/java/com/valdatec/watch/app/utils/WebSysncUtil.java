/*
 * Schedules, runs and cancels periodic web fetches stored as WebSyncEntity rows, and sends the
 * fetched values to the watch. action stores a task and starts its alarm, or starts a one-shot
 * task that is never stored. onBleConnect restarts alarms for every stored row, and
 * onBleDisconnect cancels them along with their queued requests. startWebRequest fetches the URL,
 * optionally extracts a filtered value, and skips values equal to the row's cached last_value. It
 * can trim security data before sending a ReqPhoneNotify. The watch's status then either caches
 * the value or removes every task of that app. The database rows are the shared state between
 * these steps.
 */
package com.valdatec.watch.app.utils;

import android.content.Context;
import android.text.TextUtils;

import com.api.nble.ptow.ReqPhoneNotify;
import com.api.nble.ptow.notify.CloudNotifyData;
import com.api.nble.service.BizManager;
import com.api.nble.service.IResponse;
import com.api.nble.util.AlarmTaskUtils;
import com.api.nble.wtop.RspStatusEntity;
import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.bean.db.WebSyncEntity;
import com.valdatec.watch.app.dao.WebSyncEntityDao;
import com.valdatec.watch.app.network.FromHttp;
import com.valdatec.watch.app.network.api.ApiRequest;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

public class WebSysncUtil {
    private static final String TAG = WebSysncUtil.class.getSimpleName();

    /**
     * Id given to one-shot tasks; they are never stored, are always sent and are never cached.
     */
    private static final long ID_ONLY_ONCE = -1;
    /**
     * App id whose responses go through doFilterSecurity when the URL also holds "funcno=20001".
     */
    private static final int SECURITY_ID = 0xA301;

    /**
     * 取消手表配置的任务
     */
    public static void removeSyncByAppId(Context context, int appId) {
        Logger.i(TAG, "WebSyncEntity removeSyncByAppId: ");
        WebSyncEntityDao webSyncEntityDao = WebSyncEntityDao.getInstance();
        // Each matching row has its alarm cancelled and is then deleted; an app with no rows
        // changes nothing.
        List<WebSyncEntity> list = webSyncEntityDao.getInfosByAppId(appId);
        for (WebSyncEntity webSyncEntityTmp : list) {
            AlarmTaskUtils.cancelWebSync(context, webSyncEntityTmp);
            webSyncEntityDao.delete(webSyncEntityTmp);
        }
    }

    /**
     * 设备连接上手机进行执行
     */
    public static void onBleConnect(Context context) {
        Logger.i(TAG, "WebSyncEntity onBleConnect: ");
        // Only stored periodic rows come back here; one-shot tasks are not in the table and are
        // not restarted.
        List<WebSyncEntity> list = WebSyncEntityDao.getInstance().getAll();
        for (WebSyncEntity webSyncEntity : list) {
            Logger.i(TAG, "WebSyncEntity 设置定时任务: " + webSyncEntity.toString());
            AlarmTaskUtils.startWebSync(context, webSyncEntity);
        }
    }

    /**
     * BLE断开连接
     *
     * @param context
     */
    public static void onBleDisconnect(Context context) {
        Logger.i(TAG, "WebSyncEntity onBleDisconnect: ");
        List<WebSyncEntity> list = WebSyncEntityDao.getInstance().getAll();
        for (WebSyncEntity webSyncEntity : list) {
            AlarmTaskUtils.cancelWebSync(context, webSyncEntity);
            // Requests queued under the task's id are dropped, so no response from before the
            // disconnect is sent.
            FromHttp.getInstance().getmRequestQueue().cancelAll(webSyncEntity.getId());

        }
    }

    /**
     * The lock covers only issuing the request; onNext runs later, outside it.
     */
    public static synchronized void startWebRequest(final Context context, final BizManager bizManager, final WebSyncEntity webSyncEntity) {
        Logger.d(TAG, "startWebRequest webSyncEntity:--> ");
        final String url_value = webSyncEntity.getUrl_value();
        final String filter_value = webSyncEntity.getFilter_value();
        final long appId = webSyncEntity.getAppId();

        if (TextUtils.isEmpty(url_value)) {
            return;
        }
        if (!url_value.startsWith("http://") && !url_value.startsWith("https://")) {
            return;
        }
        // 访问网络
        ApiRequest.getNetInfoByUrl(new Subscriber<String>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Logger.i(TAG, "startWebRequest onErrorResponse: " + e);
            }

            @Override
            public void onNext(String result) {
                Logger.i(TAG, "startWebRequest onResponse: result=" + result + " filter_value " + filter_value);
                if (!TextUtils.isEmpty(result)) {
                    // With a filter, only the matching inner value is kept. The value, filtered or
                    // not, is blanked if it equals the cached last value so nothing is sent twice.
                    if (!TextUtils.isEmpty(filter_value)) {               //从多层的满足这个标识的接受内容
                        result = new FindJsonKeyStrings().findStringsFromInnerLast(result, filter_value);
                        Logger.i(TAG, " webSyncEntity " + webSyncEntity + " value " + result);
                    }
                    // isNeedToSend also returns false when a periodic row is no longer in the
                    // table, so a deleted task sends nothing.
                    if (!TextUtils.isEmpty(result) && !isNeedToSend(webSyncEntity, result)) {
                        Logger.d(TAG, "startWebRequest onResponse: 数据与缓存一样，不用下发");
                        result = "";
                    }
                    if (!TextUtils.isEmpty(result)) {
                        CloudNotifyData cloudNotifyData;

                        if (isSecurity(webSyncEntity)) {         //筛选需要下发的内容
                            cloudNotifyData = new CloudNotifyData(doFilterSecurity(webSyncEntity, result));
                        } else {
                            cloudNotifyData = new CloudNotifyData(result);
                        }
                        // The value cached is the one from before doFilterSecurity, so later
                        // duplicate checks compare against the untrimmed text.
                        final String cacheString = result;
                        Logger.i(TAG, "startWebRequest onResponse: appId=" + appId);
                        ReqPhoneNotify phoneNotify = new ReqPhoneNotify(cloudNotifyData, (int) appId, new IResponse<RspStatusEntity>() {
                            @Override
                            public void onResponse(RspStatusEntity entity) {
                                Logger.i(TAG, "startWebRequest 手机通知响应 status=" + entity.getStatus());
                                // Any other status leaves the cache unchanged, so the same value
                                // is sent again on the next run.
                                if (entity.getStatus() == 0) {             //可能是成功了，缓存
                                    cacheLastValue(webSyncEntity, cacheString);
                                } else if (entity.getStatus() == 0x0F) {      //删除该应用的同步任务
                                    removeSyncByAppId(context, (int) appId);
                                }
                            }

                            @Override
                            public void onException(int error) {
                                Logger.i(TAG, "startWebRequest 手机通知响应 error=" + error);
                            }
                        });
                        bizManager.sendReq(phoneNotify);
                    }
                }
            }
        }, url_value);
    }

    private static boolean isSecurity(WebSyncEntity webSyncEntity) {
        return webSyncEntity.getAppId() == SECURITY_ID && webSyncEntity.getUrl_value().contains("funcno=20001");
    }

    /**
     * Builds a compact JSON with an optional start from the URL, the source date, and results as
     * comma-joined second items of each row. The whole output is kept to about 200 bytes, and ""
     * is returned if the JSON cannot be read.
     */
    private static String doFilterSecurity(WebSyncEntity webSyncEntity, String result) {
        try {
            JSONObject jSource = new JSONObject(result);
            JSONArray jResults = jSource.getJSONArray("results");
            int max = 200;
            JSONObject jResult = new JSONObject();
            if (UrlUtil.URLRequest(webSyncEntity.getUrl_value()).get("start") != null) {
                jResult.put("start", Integer.parseInt(UrlUtil.URLRequest(webSyncEntity.getUrl_value()).get("start")));

            }
            jResult.put("date", jSource.get("date"));
            // An empty results placeholder makes baseL count the key and its quotes.
            jResult.put("results", "");
            Logger.i(TAG, "证券表盘默认返回：" + jResult.toString() + "length:" + jResult.toString().getBytes("utf-8").length);
            int baseL = jResult.toString().getBytes("utf-8").length;
            StringBuffer buffer = new StringBuffer();
            //jResults 是一个二维数组，取每一项的第二个值，总长度不超过 max 字节
            for (int i = 0; i < jResults.length(); i++) {
                JSONArray entry = jResults.getJSONArray(i);
                Logger.i(TAG, i + "=================");
                Double value = entry.getDouble(1);

                // For example, with baseL 60 the values may take up to 140 bytes; the first value
                // that would go past that stops the loop.
                if ((buffer.toString().getBytes().length + value.toString().getBytes("utf-8").length) > (max - baseL)) {
                    break;
                }
                buffer.append("," + value);
            }

            // Each value is appended with a leading comma, so the first comma is removed here.
            if (buffer.length() > 0) {
                buffer.deleteCharAt(0);
            }
            jResult.remove("results");
            jResult.put("results", buffer.toString());
            Logger.i(TAG, "jResult=" + jResult.toString() + ";jResult+length=" + jResult.toString().getBytes("utf-8").length);
            return jResult.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns true for one-shot tasks. For a stored row, it returns true only when result differs
     * from its last_value (last "25" and result "25" give false). It returns false when the row is
     * gone.
     */
    private static boolean isNeedToSend(WebSyncEntity webSyncEntity, String result) {
        if (webSyncEntity.getId() == ID_ONLY_ONCE) {         //单次的指令
            return true;
        }
        List<WebSyncEntity> webSyncEntityList = WebSyncEntityDao.getInstance().getInfosById((int) webSyncEntity.getId());
        WebSyncEntity webSyncEntityTemp = null;
        if (webSyncEntityList != null && webSyncEntityList.size() != 0) {
            webSyncEntityTemp = webSyncEntityList.get(0);
        }

        if (webSyncEntityTemp != null) {
            return !result.equals(webSyncEntityTemp.getLast_value());
        }
        return false;
    }

    private static void cacheLastValue(WebSyncEntity webSyncEntity, String result) {
        if (webSyncEntity.getId() == ID_ONLY_ONCE) {         //单次的指令，不缓存
            return;
        }
        Logger.i(TAG, "cacheLastValue: ");
        WebSyncEntityDao webSyncEntityDao = WebSyncEntityDao.getInstance();
        // A row deleted before the watch answered (its app removed) has nothing to cache.
        List<WebSyncEntity> webSyncEntityList = webSyncEntityDao.getInfosById((int) webSyncEntity.getId());
        if (webSyncEntityList.isEmpty()) {
            return;
        }
        WebSyncEntity webSyncEntityInDb = webSyncEntityList.get(0);
        webSyncEntityInDb.setLast_value(result);
        // Updated in place: WebSyncEntityDao.update re-inserts under a new id, which the task's alarm
        // (it carries the old id) would no longer find, so no later value would be sent.
        long effect = MaibuWatchApplication.liteOrm.update(webSyncEntityInDb);
        Logger.i(TAG, "cacheLastValue: 数据库id=" + effect);
    }

    //在数据库中保存网络请求任务的相关信息，并设置闹钟任务
    public static void action(Context context, WebSyncEntity webSyncEntity) {

        Logger.i(TAG, "action webSyncEntity " + (webSyncEntity == null ? "null" : webSyncEntity.toString()));
        // A sync_time of 0 means run once: the task gets id -1 and an alarm, and is not saved.
        if (webSyncEntity.getSync_time() == 0) {    //单次同步任务
            webSyncEntity.setId(ID_ONLY_ONCE);
            AlarmTaskUtils.startWebSync(context, webSyncEntity);
        } else { //查找同类
            WebSyncEntityDao webSyncEntityDao = WebSyncEntityDao.getInstance();
            // An existing row with the same app id and url_identify is reused, so each pair keeps
            // a single task.
            WebSyncEntity webSyncEntityTemp = webSyncEntityDao.getInfoByAppId(webSyncEntity.getAppId().intValue(), webSyncEntity.getUrl_identify().intValue());
            Logger.i(TAG, "webSyncEntityTemp " + webSyncEntityTemp);
            if (webSyncEntityTemp != null) {          //已经存在,替换
                Logger.i(TAG, "action: 已经存在了，替换");
                // the stored task's alarm goes: the replaced task gets a new id and its own alarm
                AlarmTaskUtils.cancelWebSync(context, webSyncEntityTemp);
                webSyncEntityTemp.setUrl_value(webSyncEntity.getUrl_value());
                webSyncEntityTemp.setFilter_value(webSyncEntity.getFilter_value());
                webSyncEntityTemp.setSync_time(webSyncEntity.getSync_time());
                webSyncEntityTemp.setData_type(webSyncEntity.getData_type());
                // Clearing last_value makes the first fetch after a replacement always send.
                webSyncEntityTemp.setLast_value("");
                webSyncEntity = webSyncEntityTemp;
            }
            long effect = webSyncEntityDao.update(webSyncEntity);
            Logger.i(TAG, "action: 数据库id=" + effect);
            // The id returned by update is written back, so the alarm and later cache lookups use
            // the row's current id.
            webSyncEntity.setId(effect);
            AlarmTaskUtils.startWebSync(context, webSyncEntity);
        }
    }
}
