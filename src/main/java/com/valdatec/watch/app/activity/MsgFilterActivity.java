/*
 * Lets the user choose which installed apps' messages are filtered, split into a user tab and a
 * system tab. A background task loads the installed applications sorted by label and builds two
 * lists. In each list, a filter entity and a name-and-icon entry are added in pairs. When loading
 * is done, it hides the progress bar and refreshes the visible tab's fragment, and fragments read
 * the lists through the getters. On destroy, the stored filter table is replaced by the entities
 * in both lists, so whatever state those objects hold at that moment is what persists.
 */
package com.valdatec.watch.app.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentTabHost;

import com.valdatec.watch.app.R;
import com.valdatec.watch.app.bean.db.FilterMsgEntity;
import com.valdatec.watch.app.dao.FilterMsgEntityDao;
import com.valdatec.watch.app.utils.BackgroundTask;
import com.valdatec.watch.app.view.MsgFilterFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MsgFilterActivity extends BaseActivity {

    private FragmentTabHost tabHost;
    private PackageManager pm;
    private View progressBar;
    private FilterMsgEntityDao msgEntityDao;
    private List<ApplicationInfo> listAppcations;
    /**
     * Null until the background load finishes; onDestroy checks this before saving.
     */
    private ArrayListAppInfo userAppInfo;
    private ArrayListAppInfo sysAppInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_filter);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.icon_titlebar_back);
        tabHost = (FragmentTabHost) findViewById(R.id.tabHost);
        // Tabs are set up before the data loads, so the first fragment may exist while both lists
        // are still null.
        initTabHost();
        progressBar = findViewById(R.id.progressBar);
        initData();

    }

    private void initData() {
        pm = getPackageManager();
        msgEntityDao = FilterMsgEntityDao.getInstance();
        new BackgroundTask(this) {
            @Override
            public void doInBackground() {
                // This flag also returns packages that were removed but still have data
                // directories.
                listAppcations = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
                // Sorts in place by display label, so both lists come out in label order.
                Collections.sort(listAppcations, new ApplicationInfo.DisplayNameComparator(pm));

                userAppInfo = getUserAppList();
                sysAppInfo = getSysAppList();
            }

            @Override
            public void onPostExecute() {

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // Only the visible tab's fragment is told to refresh here.
                MsgFilterFragment fragment = (MsgFilterFragment) getFragmentManager()
                        .findFragmentByTag(tabHost.getCurrentTabTag());
                if (fragment != null) {
                    fragment.updataAdapter();
                }

            }
        }.execute();

    }


    /**
     * Reuses the stored entity for the package, if there is one, so an earlier choice survives;
     * otherwise isOpen is the default. The entity and AppInfo are appended together, so index i
     * refers to the same app in both lists.
     */
    private void addAppInfoToList(ArrayListAppInfo filterMsgEntities, String packageName, String appName, Drawable icon, int isOpen) {
        FilterMsgEntity entityByPkg = msgEntityDao.getEntityByPkg(packageName);
        if (entityByPkg == null) {
            entityByPkg = new FilterMsgEntity(packageName, isOpen);
        }

        filterMsgEntities.getFilterMsgEntities().add(entityByPkg);
        AppInfo appInfo = new AppInfo(appName, icon);
        filterMsgEntities.getAppInfos().add(appInfo);
    }

    private void initTabHost() {
        tabHost.setup(this, getFragmentManager(), R.id.container);
        tabHost.getTabWidget().setDividerDrawable(null);
        TabHost.TabSpec tab_user = tabHost.newTabSpec("1").setIndicator(getIndicatorView(R.string.label_filter_user));
        tabHost.addTab(tab_user, MsgFilterFragment.class, MsgFilterFragment.getInitBundle(1, this));
        TabHost.TabSpec tab_system = tabHost.newTabSpec("2").setIndicator(getIndicatorView(R.string.label_filter_sys));
        tabHost.addTab(tab_system, MsgFilterFragment.class, MsgFilterFragment.getInitBundle(2, this));
    }


    private View getIndicatorView(int id) {
        View indicatorView = getLayoutInflater().inflate(R.layout.l_app_store_tab, null, false);
        ((TextView) indicatorView.findViewById(R.id.title)).setText(id);
        return indicatorView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If loading never finished, nothing is saved and the stored table is left unchanged.
        if (userAppInfo == null || sysAppInfo == null) return;
        // The whole table is cleared before reinserting. Entries for packages that are no longer
        // listed are therefore dropped.
        msgEntityDao.deleteAll();
        msgEntityDao.insert(userAppInfo.getFilterMsgEntities());
        msgEntityDao.insert(sysAppInfo.getFilterMsgEntities());
    }

    private ArrayListAppInfo getUserAppList() {
        ArrayListAppInfo filterEntities = new ArrayListAppInfo();
        // Phone and SMS always come first, as pseudo-entries that default to open.
        addAppInfoToList(filterEntities,FilterMsgEntity.PKG_PHONE, getString(R.string.label_phone), ContextCompat.getDrawable(this, R.mipmap.icon_phone),FilterMsgEntity.OPEN_YES);
        addAppInfoToList(filterEntities,FilterMsgEntity.PKG_SMS, getString(R.string.label_msg), ContextCompat.getDrawable(this, R.mipmap.icon_sms),FilterMsgEntity.OPEN_YES);

        for (ApplicationInfo info : listAppcations) {
            // Skips any app with the system flag set, so this list holds the non-system apps,
            // which default to open.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) > 0) continue;
            addAppInfoToList(filterEntities,info.packageName, info.loadLabel(pm).toString(), info.loadIcon(pm),FilterMsgEntity.OPEN_YES);
        }
        return filterEntities;
    }

    private ArrayListAppInfo getSysAppList() {
        ArrayListAppInfo filterEntities = new ArrayListAppInfo();
        for (ApplicationInfo info : listAppcations) {
            // System apps default to closed, and phone or MMS packages are excluded so they are
            // not duplicated next to the pseudo-entries.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && !FilterMsgEntity.isPhoneOrMMS(info.packageName)) {
                addAppInfoToList(filterEntities,info.packageName, info.loadLabel(pm).toString(), info.loadIcon(pm),FilterMsgEntity.OPEN_NO);
            }
        }
        return filterEntities;
    }

    public ArrayListAppInfo getUserAppInfo() {
        return userAppInfo;
    }

    public ArrayListAppInfo getSysAppInfo() {
        return sysAppInfo;
    }

    /**
     * Holds two parallel lists that share indices: filter state and display data for the same app.
     */
    public static class ArrayListAppInfo {
        private ArrayList<FilterMsgEntity> filterMsgEntities;
        private ArrayList<AppInfo> appInfos;

        public ArrayListAppInfo(ArrayList<FilterMsgEntity> filterMsgEntities, ArrayList<AppInfo> appInfos) {
            this.filterMsgEntities = filterMsgEntities;
            this.appInfos = appInfos;
        }

        public ArrayListAppInfo() {
            filterMsgEntities = new ArrayList<FilterMsgEntity>();
            appInfos = new ArrayList<AppInfo>();
        }

        public ArrayList<FilterMsgEntity> getFilterMsgEntities() {
            return filterMsgEntities;
        }

        public ArrayList<AppInfo> getAppInfos() {
            return appInfos;
        }
    }

    /**
     * Holds the display name and icon shown for one app row.
     */
    public static class AppInfo {
        private String appName;
        private Drawable icon;

        public AppInfo(String appName, Drawable icon) {
            this.appName = appName;
            this.icon = icon;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public Drawable getIcon() {
            return icon;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }
    }

}
