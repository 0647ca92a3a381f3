/*
 * Shows a list of log files with an upload button, leaving what a row tap or the button does to
 * listeners the caller supplies. Both listeners are read only once, when onCreateView wires them
 * to the views, so they must be set before the view is built. The adapter is exposed so the caller
 * can reach the rows it binds.
 */
package com.valdatec.watch.app.view;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valdatec.watch.app.R;

import java.io.File;

/**
 * A simple {@link DialogFragment} subclass.
 */
public class DialogLogListFragment extends DialogFragment {

    private File[] files;
    private ListView listView;
    private View recyclerView;
    private TextView uploadlog;   //手动上传log文件
    private AdapterView.OnItemClickListener itemClickListener;
    private View.OnClickListener textClickListener;

    /**
     * A null array becomes an empty one, so the adapter never reads a null array.
     */
    public DialogLogListFragment(File[] files) {
        this.files = files == null ? new File[0] : files;
    }

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.textClickListener = clickListener;
    }

    /**
     * The field is still null at this point, so an instance made this way, as on recreation by the
     * framework, always shows an empty list.
     */
    public DialogLogListFragment() {
        if (files == null)
            files = new File[0];

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = inflater.inflate(R.layout.l_dialog_ble_device, container, false);
        // Same layout as the installable-file list, here with its upload button in use.
        uploadlog = (TextView) recyclerView.findViewById(R.id.uploadlog);
        uploadlog.setOnClickListener(textClickListener);
        listView = (ListView) recyclerView.findViewById(R.id.recyclerView1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        return recyclerView;
    }

    /**
     * Returns the very adapter bound to the list in onCreateView.
     */
    public BaseAdapter getAdapter() {
        return adapter;
    }

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public File getItem(int position) {
            return files[position];
        }

        @Override
        public long getItemId(int i) {
            // Every row id is 0, so the id handed to the item-click listener does not identify the
            // file; the position does.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View convertView = view;
            if (view == null) {
                convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_fragment, viewGroup, false);
            }
            TextView tvName = (TextView) convertView.findViewById(R.id.name);
            TextView tvMac = (TextView) convertView.findViewById(R.id.mac);
            tvName.setText(getItem(i).getName());
            // Only the file name is shown; the second text line is hidden.
            tvMac.setVisibility(View.GONE);
            return convertView;
        }
    };
}
