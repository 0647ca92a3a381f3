/*
 * Shows two tabs of the same fragment type (tags "1" and "2") and keeps local app tables in step
 * with the apps the watch reports. On create it asks the watch over BLE for its appId-to-version
 * map, replaces the watch-app table with it and then calls the network step, which reconciles the
 * user-app table against that table, or inserts placeholder rows when offline. The shared map
 * bleAppInfos carries the watch's ids and versions into the network step, and onStart after the
 * first start rebuilds it from the watch-app table and runs that step again. Fragments call back
 * in through the public methods, and each local change ends with notifyCurrentFragmentUpdata
 * refreshing the visible tab.
 */
package com.valdatec.watch.app.activity;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.legacy.app.FragmentTabHost;

import com.android.volley.VolleyError;
import com.api.nble.helper.BleHelper;
import com.api.nble.service.IResponse;
import com.api.nble.wtop.RspGetAppList;
import com.baidu.mobstat.StatService;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.bean.db.RstUserAppInfo;
import com.valdatec.watch.app.bean.db.WatchAppInfo;
import com.valdatec.watch.app.bean.db.WebSyncEntity;
import com.valdatec.watch.app.dao.RstUserAppInfoDao;
import com.valdatec.watch.app.dao.WatchAppInfoDao;
import com.valdatec.watch.app.dao.WebSyncEntityDao;
import com.valdatec.watch.app.network.FromHttp;
import com.valdatec.watch.app.network.FromResponse;
import com.valdatec.watch.app.network.NetCode;
import com.valdatec.watch.app.network.entity.RspBaseEntity;
import com.valdatec.watch.app.network.entity.RstAddOrDropApp;
import com.valdatec.watch.app.utils.Logger;
import com.valdatec.watch.app.utils.NetUtils;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.valdatec.watch.app.utils.WatchConstant;
import com.valdatec.watch.app.utils.WebSysncUtil;
import com.valdatec.watch.app.view.MWactchFragment;

import java.util.ArrayList;
import java.util.List;

public class MWatchActivty extends BaseActivity {


    public static final String SQL_NAME = "mwatch";
    private static final String TAG = MWatchActivty.class.getSimpleName();
    public static final String DIY_COLOR_URL = "http://watchshop.example/diycolor/";
    private FragmentTabHost tabHost;
    /**
     * The store link is built in btnClick by appending current tab index + 1, so tab 0 opens
     * "...type=1".
     */
    private String loadUrl_appstore = "http://dev.watchshop.example/applications.do?type=";
    /**
     * The user token is appended to this, followed by an open "&type=" parameter, in
     * onOptionsItemSelected.
     */
    private String loadUrl_favoriteapps = "https://dev.watchshop.example/app/favoriteapps.do?token=";

    public static final String loadUrl_DIY = "http://watchshop.example/diy";
    /**
     * Maps watch app id to installed version. It is replaced wholesale by a BLE response, rebuilt
     * from the watch-app table in onStart, and patched in onUpdateSuccess; the network step reads
     * it.
     */
    private SparseArray<Integer> bleAppInfos;
    private RstUserAppInfoDao userAppInfoDao;
    private WebSyncEntityDao webSyncEntityDao;
    private WatchAppInfoDao watchAppInfoDao;
    /**
     * Lets onStart skip its reload on the first start, because onCreate has already started a BLE
     * fetch.
     */
    private boolean isFirstLoad = true;
    /**
     * Gates the loading dialog in getAppListFromBle; it starts false.
     */
    private boolean needDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mwatch_activty);
        tabHost = (FragmentTabHost) findViewById(R.id.tabHost);
        // Start with an empty map so size() and toString() work before the watch answers.
        bleAppInfos = new SparseArray<Integer>();
        // The DAOs must exist before the BLE request, because its callback writes through them.
        getAppListFromSql();
        getAppListFromBle();
        initTabHost();

    }

    @Override
    public void onStart() {
        Logger.i(TAG,"onStart");
        // On every start after the first, the watch is not queried again; the map is rebuilt from
        // the stored watch-app rows and the network step reruns.
        if(!isFirstLoad){
            bleAppInfos.clear();
            List<WatchAppInfo> all = watchAppInfoDao.getAll();
            for (WatchAppInfo watchAppInfo : all) {
                bleAppInfos.put(watchAppInfo.getAppid(),watchAppInfo.getAppversion());
            }
            Logger.d(TAG, "--> getAppInfoDetailFromNet " + bleAppInfos.toString());
            getAppInfoDetailFromNet();
        }
        isFirstLoad = false;
        super.onStart();
    }

    private void initTabHost() {
        // Tab tags "1" and "2" become the fragment tags that notifyCurrentFragmentUpdata looks up.
        tabHost.setup(this, getFragmentManager(), R.id.container);
        tabHost.getTabWidget().setDividerDrawable(null);
        TabHost.TabSpec tab_face = tabHost.newTabSpec("1").setIndicator(getIndicatorView(R.string.label_face));
        tabHost.addTab(tab_face, MWactchFragment.class, MWactchFragment
                .getInitBundle(1));
        TabHost.TabSpec tab_mwapp = tabHost.newTabSpec("2").setIndicator(getIndicatorView(R.string.label_mwapp));
        tabHost.addTab(tab_mwapp, MWactchFragment.class, MWactchFragment
                .getInitBundle(2));

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String newTab) {
                switch (newTab) {
                    case "1":

                        break;
                    case "2":
                        break;
                }
            }
        });
    }


    /**
     * Inflates the tab layout with no parent and sets its title from the given string resource id.
     */
    private View getIndicatorView(int id) {
        View indicatorView = getLayoutInflater().inflate(R.layout.l_app_store_tab, null, false);
        ((TextView) indicatorView.findViewById(R.id.title)).setText(id);
        return indicatorView;
    }

    /**
     * Only obtains the three DAO singletons; no rows are read here.
     */
    private void getAppListFromSql() {
        userAppInfoDao = RstUserAppInfoDao.getInstance();
        watchAppInfoDao = WatchAppInfoDao.getInstance();
        webSyncEntityDao = WebSyncEntityDao.getInstance();
    }


    private void getAppListFromBle() {
        if (needDialog) showLoadingDialog();
        // The callback work is posted to the UI thread, because it updates fragments and the
        // dialog.
        BleHelper.getInstance().getAppList(new IResponse<RspGetAppList>() {
            @Override
            public void onResponse(RspGetAppList response) {
                logMsg("onResponse  " + response.getStatus());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // Status 0 is success; any other status shows the read-failure toast.
                            if (response.getStatus() == 0) {
                                bleAppInfos = response.getAppInfos();
                                // The table is cleared and refilled, so it mirrors exactly the
                                // latest watch report.
                                watchAppInfoDao.deleteAll();
                                // Collects the reported ids so that web-sync tasks for apps not on
                                // the watch can be removed below.
                                ArrayList<Integer> integers = new ArrayList<>();
                                if (bleAppInfos != null && bleAppInfos.size() > 0) {
                                    for (int i = 0; i < bleAppInfos.size(); i++) {
                                        watchAppInfoDao.insert(new WatchAppInfo(bleAppInfos.keyAt(i), bleAppInfos.valueAt(i)));
                                        logMsg("appId=" + bleAppInfos.keyAt(i) + " version=" + bleAppInfos.valueAt(i));
                                        integers.add(bleAppInfos.keyAt(i));
                                    }
                                    // The network step runs only when the watch reported at least
                                    // one app.
                                    getAppInfoDetailFromNet();
                                } else {
                                    // A null or empty report resets the map to empty, so later
                                    // size() calls are safe, and the user table is cut down
                                    // through deleteElseAppId with the OS app id.
                                    bleAppInfos = new SparseArray<Integer>();
                                    userAppInfoDao.deleteElseAppId(WatchConstant.APPID_OS);
                                    notifyCurrentFragmentUpdata();
                                }
                                // 删除不存在的任务
                                List<WebSyncEntity> notContainsList = webSyncEntityDao.getListNotContains(integers);
                                for (WebSyncEntity webSyncEntity : notContainsList) {
                                    logMsg("webSync 移除不存在的请求 " + webSyncEntity.toString());
                                    WebSysncUtil.removeSyncByAppId(getBaseContext(), webSyncEntity.getAppId().intValue());
                                }
                            } else {
                                toastMsg(R.string.toast_fail_read);
                                dismissLoadingDialog();
                            }
                        }catch (NullPointerException e){
                            toastMsg(R.string.toast_fail_read);
                            dismissLoadingDialog();
                        }
                    }
                });
            }

            @Override
            public void onException(int errorCode) {
                logMsg("onException");
                dismissLoadingDialog();
                logMsg("读取列表错误");
            }
        });
    }


    /**
     * When online, reports the map to the server, ignoring the result, and fetches app details to
     * reconcile the user table; when offline, adds local placeholder rows for unknown apps.
     */
    private void getAppInfoDetailFromNet() {
        if (NetUtils.isConnected()) {
            Logger.i(TAG, "从网络获取信息  " + bleAppInfos.toString());
            // An empty map returns before any request is made.
            if (bleAppInfos.size() == 0) return;
            FromHttp.getInstance().reportLocalInstall(bleAppInfos, new FromResponse<RspBaseEntity<String>>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }

                @Override
                public void onResponse(RspBaseEntity<String> rspBaseEntity) {
                }
            });
            FromHttp.getInstance().getAppInfo(bleAppInfos, new FromResponse<RspBaseEntity<ArrayList<RstUserAppInfo>>>() {
                @Override
                public void onResponse(RspBaseEntity<ArrayList<RstUserAppInfo>> rspBaseEntity) {
                    dismissLoadingDialog();
                    Logger.i(TAG, "getAppInfo  onResponse  " + rspBaseEntity.getCode());
                    if (rspBaseEntity.getCode() == NetCode.NC_SUCCESS.getCode()) {
                        logMsg("从网络获取数据成功" + String.valueOf(rspBaseEntity.getData()));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The server rows are saved first, and the full table is then read
                                // back as the snapshot userList used by both loops.
                                userAppInfoDao.save(rspBaseEntity.getData());
                                List<RstUserAppInfo> userList = userAppInfoDao.getAll();

                                Logger.d(TAG, "aftersave updataFragment " + userList);

                                // 网络返回的列表里不包含蓝牙发过来列表的元素 删除网络返回列表的元素
                                final List<WatchAppInfo> watchAppInfoList = watchAppInfoDao.getAll();

                                // Deletes user rows whose id matches no watch row, e.g. watch
                                // {5,7}, user {5,9}: row 9 is deleted.
                                for (int i = 0; i < userList.size(); i++) {
                                    int hasCount = 0;
                                    for (int j = 0; j < watchAppInfoList.size(); j++) {
                                        if (userList.get(i).getAppid() == watchAppInfoList.get(j).getAppid()) {
                                            hasCount++;
                                        }
                                    }
                                    // A count of zero means the app is not on the watch.
                                    if (hasCount == 0) {
                                        userAppInfoDao.deleteByAppId(userList.get(i).getAppid().intValue());
                                    }
                                }

                                // 蓝牙发过来列表的元素 不在网络返回列表 添加到表
                                for (int i = 0; i < watchAppInfoList.size(); i++) {
                                    int hasCount = 0;
                                    for (int j = 0; j < userList.size(); j++) {
                                        if (watchAppInfoList.get(i).getAppid() == userList.get(j).getAppid()) {
                                            hasCount++;
                                        }
                                    }
                                    if (hasCount == 0) {
                                        RstUserAppInfo appInfo = new RstUserAppInfo(watchAppInfoList.get(i).getAppid(),
                                                1,
                                                watchAppInfoList.get(i).getAppversion(), "未知");
                                        userAppInfoDao.insert(appInfo);
                                    }
                                }
                                notifyCurrentFragmentUpdata();
                            }
                        });
                    } else {
                        logMsg(rspBaseEntity.getMsg());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissLoadingDialog();
                    Logger.i("MWactchFragment", error.toString());
                    toastMsg(R.string.msg_retry_net);
                }
            });
        } else {
            // Offline path: each watch app with no user row is inserted with type 2 and the watch
            // version, e.g. watch {5:3, 7:1} with row 5 present inserts 7 at version 1.
            Logger.d(TAG, "从更新本地数据获取信息  " + bleAppInfos.toString());
            boolean flag = false;
            for (int i = 0; i < bleAppInfos.size(); i++) {
                int appid = bleAppInfos.keyAt(i);
                int count = userAppInfoDao.getCount(appid);
                if (count == 0) {
                    RstUserAppInfo info = new RstUserAppInfo(appid, 2, bleAppInfos.valueAt(i));
                    userAppInfoDao.insert(info);
                    flag = true;
                    Logger.d(TAG, "从MWatchActivity里面 insert= " + info.toString());
                }
            }
            notifyCurrentFragmentUpdata();
            dismissLoadingDialog();
            // The unknown-app toast shows only if something was inserted; otherwise the
            // network-error toast shows.
            if (flag) {
                toastMsg(R.string.msg_unknown_app);
            } else {
                toastMsg(R.string.msg_error_net);
            }
        }

    }

    /**
     * Returns an empty list instead of failing when called before the DAOs are fetched.
     */
    public List<RstUserAppInfo> getTypeDataFromDb(int type) {
        if (userAppInfoDao == null) return new ArrayList<RstUserAppInfo>();
        return userAppInfoDao.getListByType(type);
    }


    /**
     * Removes the app locally first (both tables and any pending web-sync task) and refreshes the
     * view, then notifies the server without handling its reply. The id is narrowed to int for the
     * DAO calls.
     */
    public void onDropAppSuccess(final long appId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logMsg("onDropAppSuccess");


                userAppInfoDao.deleteByAppId((int) appId);
                watchAppInfoDao.deleteByAppId((int) appId);
                // 如果有webSync没有完成任务 从线程里面去最移除
                WebSysncUtil.removeSyncByAppId(getBaseContext(), (int) appId);
                notifyCurrentFragmentUpdata();

                FromHttp.getInstance().dropApp("" + appId, new FromResponse<RspBaseEntity<RstAddOrDropApp>>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                    @Override
                    public void onResponse(RspBaseEntity<RstAddOrDropApp> response) {
                    }
                });
            }
        });
    }


    /**
     * Does nothing when the watch-app table has no row for the id, not even the server call.
     * Otherwise it stores the new version in both the table and the map, so the next network step
     * reports it.
     */
    public void onUpdateSuccess(final long appId, final int newVersion) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logMsg("onUpdateSuccess");
                WatchAppInfo appInfo = watchAppInfoDao.getInfoByAppId((int) appId);
                if (appInfo == null) return;
                appInfo.setAppversion(newVersion);
                watchAppInfoDao.update(appInfo);
                bleAppInfos.put((int) appId, newVersion);
                notifyCurrentFragmentUpdata();

                FromHttp.getInstance().addApp(appId + "", new FromResponse<RspBaseEntity<RstAddOrDropApp>>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                    @Override
                    public void onResponse(RspBaseEntity<RstAddOrDropApp> response) {
                    }
                });
            }
        });
    }


    /**
     * Looks up the fragment by the current tab's tag; it is a no-op while that fragment is not
     * attached.
     */
    private void notifyCurrentFragmentUpdata() {
        MWactchFragment fragment = (MWactchFragment) getFragmentManager()
                .findFragmentByTag(tabHost.getCurrentTabTag());
        if (fragment != null) {
            fragment.updataFragment();
        }

    }


    public String getLoadUrlAppstore() {
        return loadUrl_appstore;
    }

    /**
     * Returns 0 when the watch-app table has no row for the id.
     */
    public Integer getBleAppVersion(int appId) {
        WatchAppInfo infoByAppId = watchAppInfoDao.getInfoByAppId(appId);
        return infoByAppId == null ? 0 : infoByAppId.getAppversion();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics session is opened here and closed in onPause, as a pair.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The current tab index is passed separately, while the URL ends in an empty type
        // parameter.
        if (item.getItemId() == R.id.action_favorite) {
            AppStoreActivity.jump2Favorite(this, loadUrl_favoriteapps + SharedPrefHelper.getToken() + "&type=",
                    tabHost.getCurrentTab());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void btnClick(View view) {
        switch (view.getId()) {
            case R.id.btnAdd:
                Logger.i(TAG, " tab=" + tabHost.getCurrentTab());
                WebAppInfoActivity.jump2Me(this, loadUrl_appstore + (tabHost.getCurrentTab() + 1));
                break;
        }
    }


    @Override
    public void finish() {
        // Always reports RESULT_OK. The transition is set after super.finish() so that it applies
        // to this close.
        setResult(RESULT_OK);
        super.finish();
        overridePendingTransition(R.anim.animate_old_aphla_in, R.anim.anim_dialog_out);
    }

    public String getLoadUrlDIY() {
        return loadUrl_DIY;
    }
}
