package com.valdatec.watch.app.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdatec.watch.app.R;
import com.valdatec.watch.app.activity.MsgFilterActivity;
import com.valdatec.watch.app.bean.db.FilterMsgEntity;
import com.valdatec.watch.app.dao.FilterMsgEntityDao;

/**
 * One tab of the notification filter: the user apps (type 1) or the system apps (type 2) that
 * MsgFilterActivity has read, each with a box saying whether its notifications go to the watch.
 */
public class MsgFilterFragment extends Fragment {

    /**
     * 类型：1 用户应用、2 系统应用
     */
    public static final String ARG_TYPE = "type";

    private int type;
    private MsgFilterActivity filterActivity;
    /**
     * Null until the activity has finished reading the apps; getCount then reports 0.
     */
    private MsgFilterActivity.ArrayListAppInfo appInfo;
    private AppListAdapter adapter;

    /**
     * Arguments for a new instance; type 1 lists the user apps, 2 the system apps.
     */
    public static Bundle getInitBundle(int type, Context context) {
        // Only the type is stored. The context is not used.
        Bundle b = new Bundle();
        b.putInt(ARG_TYPE, type);
        return b;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MsgFilterActivity) {
            // Any other host leaves filterActivity null, and updataAdapter then does nothing.
            filterActivity = (MsgFilterActivity) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment does not keep the old activity.
        filterActivity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must come from getInitBundle; without them getArguments() is null and this
        // throws.
        type = getArguments().getInt(ARG_TYPE);
        adapter = new AppListAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_msg_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ListView) view.findViewById(R.id.lvApps)).setAdapter(adapter);
        updataAdapter();
    }

    /**
     * Takes this tab's list from the activity. While the activity is still reading the apps the
     * list is null and the tab stays empty; the activity calls this again when it is done.
     */
    public void updataAdapter() {
        // Either can still be null here: the activity before onAttach, the adapter before
        // onCreate.
        if (filterActivity == null || adapter == null) {
            return;
        }
        // Any type other than 2 shows the user apps.
        appInfo = type == 2 ? filterActivity.getSysAppInfo() : filterActivity.getUserAppInfo();
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the new state on the entity, which the activity saves with all the others when it
     * closes; an entity already in the table is also updated there at once.
     */
    private void setOpen(FilterMsgEntity entity, boolean open) {
        entity.setIsOpen(open);
        if (entity.getFid() != 0) {
            FilterMsgEntityDao.getInstance().update(entity);
        }
    }

    class AppListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // While the count is 0 the list never calls getItem or getView, so they need no null
            // check.
            return appInfo == null ? 0 : appInfo.getFilterMsgEntities().size();
        }

        @Override
        public FilterMsgEntity getItem(int position) {
            return appInfo.getFilterMsgEntities().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id; the position is used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_msg_filter, parent, false);
            }
            final FilterMsgEntity entity = getItem(position);
            // Icon and name come from a second list read at the same position. Both lists must
            // have the same order and length.
            MsgFilterActivity.AppInfo info = appInfo.getAppInfos().get(position);
            ((ImageView) itemView.findViewById(R.id.ivIcon)).setImageDrawable(info.getIcon());
            ((TextView) itemView.findViewById(R.id.tvName)).setText(info.getAppName());

            CheckBox cbOpen = (CheckBox) itemView.findViewById(R.id.cbOpen);
            // The listener is cleared first, so showing a recycled row does not write its state.
            cbOpen.setOnCheckedChangeListener(null);
            cbOpen.setChecked(entity.isOpened());
            cbOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The captured entity is the one this row showed when it was bound. Clearing
                    // the listener above stops a recycled row writing to an old entity.
                    setOpen(entity, isChecked);
                }
            });
            return itemView;
        }
    }
}
