/*
 * Lists files that can be installed and, when one is tapped, starts installing it on the connected
 * device through BleHelper. The tap closes the list, adds an InstallAppFragment as a progress
 * dialog, and passes the install's progress, result and error callbacks to that dialog. Those
 * callbacks run after the list is gone. They rely on the activity captured at the tap and on the
 * installAppFragment field, not on the list fragment's own state. The file array is kept both in a
 * field and in the arguments, so a recreated fragment shows the same list.
 */
package com.valdatec.watch.app.view;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.nble.event.EventBleConnStateChange;
import com.api.nble.helper.BleHelper;
import com.api.nble.service.IResponse;
import com.api.nble.wtop.RspStatusEntity;
import com.valdatec.watch.app.R;

import java.io.File;

/**
 * A simple {@link DialogFragment} subclass.
 * 文件列表Fragment
 */
public class DialogFileListFragment extends DialogFragment {

    /**
     * Key under which the file array is kept in the arguments as a Serializable.
     */
    private static final String ARG_FILES = "files";

    private File[] files;
    private ListView recyclerView;

    /**
     * Used by the framework when it recreates the fragment; the list then comes from the arguments.
     */
    public DialogFileListFragment() {
    }

    /**
     * The array is kept in the arguments too, so it is there again when the framework recreates
     * the fragment; files must not be null when the list is shown.
     */
    public DialogFileListFragment(File[] files) {
        this.files = files;
        Bundle args = new Bundle();
        args.putSerializable(ARG_FILES, files);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored arguments replace the field, so a recreated instance built with the empty
        // constructor gets its list back; an instance without arguments has no array for the
        // adapter to read.
        if (getArguments() != null)
            files = (File[]) getArguments().getSerializable(ARG_FILES);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is shared with DialogLogListFragment, whose upload button is not used here.
        View view = inflater.inflate(R.layout.l_dialog_ble_device, container, false);
        view.findViewById(R.id.uploadlog).setVisibility(View.GONE);
        recyclerView = (ListView) view.findViewById(R.id.recyclerView1);
        recyclerView.setAdapter(adapter);
        // The dialog keeps its standard title bar, which carries the heading.
        getDialog().setTitle(getString(R.string.label_installable_file));
        return view;
    }

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // One row per file, in array order.
            return files.length;
        }

        @Override
        public File getItem(int position) {
            return files[position];
        }

        @Override
        public long getItemId(int i) {
            // Every row has id 0, so row ids cannot tell items apart.
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            View convertView = view;
            // A recycled row is reused; only a missing one is inflated.
            if (view == null) {
                convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_fragment, viewGroup, false);
            }
            TextView tvName = (TextView) convertView.findViewById(R.id.name);
            TextView tvMac = (TextView) convertView.findViewById(R.id.mac);
            tvName.setText(getItem(i).getName());
            // The layout's second text line is not used for files.
            tvMac.setVisibility(View.GONE);
            final int position = i;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taken before dismiss so the install callbacks have an activity to post to
                    // once the list is gone.
                    final Activity activity = getActivity();
                    DialogFileListFragment.this.dismiss();
                    // The callbacks below read this field when they run, so they act on the dialog
                    // added most recently.
                    installAppFragment = new InstallAppFragment();
                    // Committed allowing state loss, so the progress dialog is added even if the
                    // activity state has already been saved.
                    getFragmentManager().beginTransaction().add(installAppFragment, "install").commitAllowingStateLoss();
                    // position is the row index captured for this click, so the tapped file is the
                    // one installed.
                    BleHelper.getInstance().installApp(getItem(position), new IResponse<RspStatusEntity>() {
                        @Override
                        public void onResponse(final RspStatusEntity response) {
                            // Callbacks may arrive off the UI thread, after the list is dismissed,
                            // so they use the activity taken at the tap; the user may have left it
                            // meanwhile, so the progress closes allowing state loss.
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        installAppFragment.dismissAllowingStateLoss();
                                        // A status of 0 counts as success; any other value shows
                                        // the failure message.
                                        if (response.getStatus() == 0) {
                                            Toast.makeText(activity, activity.getString(R.string.label_install_success), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(activity, activity.getString(R.string.label_install_failure), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onProgressUpdate(final float progress) {
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The raw float is passed on; InstallAppFragment formats
                                        // it, or keeps it until its view exists.
                                        installAppFragment.setProgress(progress);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onException(final int code) {
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A code that means the link dropped gets its own message;
                                        // every other code shows the generic install-error
                                        // message.
                                        if (EventBleConnStateChange.isDisconnected(code)) {
                                            Toast.makeText(activity, activity.getString(R.string.label_ble_disconnect), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(activity, activity.getString(R.string.label_install_abnormal), Toast.LENGTH_SHORT).show();
                                        }
                                        installAppFragment.dismissAllowingStateLoss();
                                    }
                                });
                            }
                        }
                    });
                    DialogFileListFragment.this.dismiss();
                }
            });
            return convertView;
        }
    };

    /**
     * Shared between the click handler and the install callbacks, and set anew on each tap.
     */
    private InstallAppFragment installAppFragment;

}
