/*
 * Shows one category of the user's watch items as a tappable grid, with the category number taken
 * from the fragment arguments and the rows from the hosting MWatchActivty's database query. The
 * fragment and its adapter share one list object, which updataFragment empties and refills in
 * place before notifying the adapter. The grid puts an "add" tile at position 0, and for type 1 a
 * DIY tile at position 1, ahead of the stored items. Taps open a web page through
 * WebAppInfoActivity for those leading tiles, or an AppDetailDialogFragment carrying the version
 * reported by the watch.
 */
package com.valdatec.watch.app.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdatec.watch.app.R;
import com.valdatec.watch.app.activity.MWatchActivty;
import com.valdatec.watch.app.activity.WebAppInfoActivity;
import com.valdatec.watch.app.bean.db.RstUserAppInfo;
import com.valdatec.watch.app.utils.Logger;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be attached to an MWatchActivty to load data, because every database read and version
 * lookup goes through that activity.
 */
public class MWactchFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final boolean SHOW_LOG = true;


    /**
     * 类型：颜色、APP
     */
    public static final String ARG_TYPE = "type";
    /**
     * Public tag for this fragment; inside this file it is only used as the log tag when an update
     * badge is shown.
     */
    public static final String F_TAG = "watchListFragment";

    private static final String TAG = MWactchFragment.class.getSimpleName();


    /**
     * Category read from the arguments; the tile arithmetic (2 - type) only gives a sensible count
     * of leading tiles for the values 1 and 2.
     */
    private int type;

    private GridView mGridView;

    private MWatchActivty watchActivty;
    /**
     * The same instance is handed to the adapter in onCreate, so it must only be changed in place
     * and never reassigned.
     */
    private List<RstUserAppInfo> userAppInfos;
    private MGridViewAdapter adapter;

    /**
     * Build the arguments with this method, since onCreate reads the type from getArguments()
     * without a null check.
     */
    public static Bundle getInitBundle(int type) {
        Bundle b = new Bundle();
        b.putInt(ARG_TYPE, type);
        return b;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        type = getArguments().getInt(ARG_TYPE);

        userAppInfos = new ArrayList<RstUserAppInfo>();
        adapter = new MGridViewAdapter(userAppInfos);

        // onAttach runs before onCreate, so the activity reference is already set and the list is
        // filled before any view exists; onViewCreated loads it again once the grid is bound.
        updataFragment();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Under any other host the reference stays null and updataFragment does nothing, so the
        // grid shows only its leading tiles.
        if (activity instanceof MWatchActivty) {
            watchActivty = (MWatchActivty) activity;
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that a detached fragment keeps no reference to the old activity; later calls
        // to updataFragment return early.
        watchActivty = null;
    }

    /**
     * Public so the host can refresh the grid after the database changes; it must run on the main
     * thread because it notifies the adapter.
     */
    public void updataFragment() {
        Logger.d(TAG, "updataFragment type " + type);

        if (watchActivty == null) {
            return;
        }

        // Clearing and refilling the shared list, rather than assigning a new one, is what keeps
        // the adapter looking at current data.
        userAppInfos.clear();

        List<RstUserAppInfo> list = watchActivty.getTypeDataFromDb(type);
        Logger.d(TAG, "updataFragment " + list);
        userAppInfos.addAll(list);

        adapter.notifyDataSetChanged();

    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_item_grid, container, false);

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set OnItemClickListener so we can be notified on item clicks
        mGridView = (GridView) view.findViewById(R.id.asset_grid);
        mGridView.setOnItemClickListener(this);


        TextView tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
        // The empty view only appears when getCount is 0, and the add tile means the count is
        // never below 1.
        tvEmpty.setText(type == 2 ? R.string.label_app_empty : R.string.label_face_empty);
        mGridView.setEmptyView(tvEmpty);
        mGridView.setAdapter(adapter);

        // Second load, now that the adapter is attached to the grid.
        updataFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The type is appended straight after the activity's store URL, so that URL has to end
        // where a type value is expected; the device type is added as a further query parameter.
        if (position == 0) { //第一个为add
            StringBuilder sb = new StringBuilder();
            sb.append(watchActivty.getLoadUrlAppstore());
            sb.append(type);
            sb.append("&deviceType=");
            sb.append(SharedPrefHelper.getDeviceType());
            WebAppInfoActivity.jump2Me(watchActivty, sb.toString());
        } else if (position == 1 && type == 1) {//若是颜色，第二个为DIY
            // Device type 120 gets a fixed DIY page; every other device type uses the DIY URL the
            // activity supplies.
            if (SharedPrefHelper.getDeviceType() == 120) {
                WebAppInfoActivity.jump2Me(watchActivty, "http://watchstore.example/diycolor/");
            } else {
                WebAppInfoActivity.jump2Me(watchActivty, watchActivty.getLoadUrlDIY());
            }
        } else { //其余为APP

            // Removes the leading tiles from the position: with type 1, position 2 gives index 2 -
            // 1 - 1 = 0, and with type 2, position 1 gives index 1 - 1 - 0 = 0.
            final RstUserAppInfo appInfo = userAppInfos.get(position - 1 - (2 - type));

            // getBleAppVersion may return null, and the dialog then receives 0.
            Integer version = 0;
            if (watchActivty != null) {
                version = watchActivty.getBleAppVersion(appInfo.getIntAppid());
            }

            // commitAllowingStateLoss does not throw if the tap arrives after the activity saved
            // its state, but the dialog may then be missing after a restore.
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager
                    .beginTransaction()
                    .add(
                            AppDetailDialogFragment.newInstance(appInfo, version != null ? version : 0, type),
                            "detail")
                    .commitAllowingStateLoss()
            ;

        }
    }


    /**
     * Logger
     *
     * @param msg
     */
    private void logMsg(String msg) {
        // Compile-time switch; with SHOW_LOG true every message goes to Log.i under the runtime
        // class name.
        if (SHOW_LOG) {
            Log.i(getClass().getSimpleName(), msg);
        }
    }


    /**
     * Reads the fragment's type field directly, so it only works as an inner class of a fragment
     * whose type is already set.
     */
    class MGridViewAdapter extends BaseAdapter {

        List<RstUserAppInfo> userAppInfos;

        MGridViewAdapter(List<RstUserAppInfo> userAppInfos) {
            this.userAppInfos = userAppInfos;
        }

        @Override
        public int getCount() {
            // For type 1 with three stored items the count is 3 + 1 + 1 = 5, and for type 2 it is
            // 3 + 1 + 0 = 4.
            return userAppInfos.size() + 1 + (2 - type); //第一个为add，颜色表盘多一个DIY
        }

        @Override
        public RstUserAppInfo getItem(int position) {
            // Indexes the raw list without any shift; getView passes it a position with the
            // leading tiles already removed.
            return userAppInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            //ItemView
            final LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            // A new row is inflated on every call and convertView is not reused, so no state
            // carries over between rows.
            View itemView = mInflater.inflate(R.layout.l_grid_item, parent, false);

            if (position == 0) { //第一位为添加
                ImageView imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
                // The background is cleared so that the add and DIY icons sit without the frame
                // that item rows have.
                imgIcon.setBackground(null);
                imgIcon.setImageResource(R.mipmap.icon_add_app);
                TextView title = (TextView) itemView.findViewById(R.id.title);
                title.setText(getString(R.string.label_add_new));
            }else if(position ==1 && type == 1){
                //第二位为diy  color dial
                ImageView imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
                imgIcon.setBackground(null);
                imgIcon.setImageResource(R.mipmap.icon_add_app);
                TextView title = (TextView) itemView.findViewById(R.id.title);
                title.setText(getString(R.string.label_diy));
            } else {

                RstUserAppInfo item = this.getItem(position - 1 - (2 - type));

                TextView title = (TextView) itemView.findViewById(R.id.title);

                String nameStr = item.getAppname();

                // Names longer than five characters after trimming are cut: "Weather Pro" becomes
                // "Weath...".
                if (TextUtils.isEmpty(nameStr)) {
                    title.setText(getString(R.string.label_unknown_app));
                } else if (nameStr.trim().length() > 5) {
                    title.setText(nameStr.trim().substring(0, 5) + "...");
                } else {
                    title.setText(nameStr.trim());
                }

                //版本比较
                if (watchActivty != null && watchActivty.getBleAppVersion(item.getIntAppid()) != null &&
                        item.getAppversion() > watchActivty.getBleAppVersion(item.getIntAppid())) {//服务器版本较新，需要更新
                    Logger.i(F_TAG, "==本地版本="+watchActivty.getBleAppVersion(item.getIntAppid())+"  服务器版本="+item.getAppversion());
                    itemView.findViewById(R.id.imgUpdateIcon).setVisibility(View.VISIBLE);

                }

                TextView ware = (TextView) itemView.findViewById(R.id.authorname);
                // An empty author leaves whatever text the row layout defines.
                if (!TextUtils.isEmpty(item.getAuthorname())) {
                    if (item.getAuthorname().trim().length() > 5) {
                        ware.setText(item.getAuthorname().trim().substring(0, 5) + "...");
                    } else {
                        ware.setText(item.getAuthorname().trim());
                    }
                }

                ImageView imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
                // Picasso loads the icon asynchronously and shows the default icon both while
                // loading and when loading fails.
                Picasso.with(getActivity()).load(item.getAppicon())
                        .placeholder(R.mipmap.icon_app_default)
                        .error(R.mipmap.icon_app_default)
                        .into(imgIcon);
            }
            return itemView;
        }
    }
}
