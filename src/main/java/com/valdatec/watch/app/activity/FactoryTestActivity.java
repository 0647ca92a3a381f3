/*
 * Runs a factory test screen that reads and changes the static Logger settings, dumps a reply from
 * the watch over BLE into the log, and lists the local log files for viewing or upload. Two radio
 * groups first take their checked state from Logger and then write the user's choice back. Only
 * the log-file level is also saved through SharedPrefHelper. The BLE read and the network upload
 * are both fire-and-forget calls whose results end up only in the log.
 */
package com.valdatec.watch.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import com.api.nble.helper.BleHelper;
import com.api.nble.ptow.watch_info.RspLogWatchInfo;
import com.api.nble.service.IResponse;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.network.FromHttp;
import com.valdatec.watch.app.utils.Logger;
import com.valdatec.watch.app.utils.NetUtils;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.valdatec.watch.app.utils.Tshow;
import com.valdatec.watch.app.view.DialogLogListFragment;

import java.io.File;

public class FactoryTestActivity extends BaseActivity {

    private static final String TAG = "FactoryTestActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory_test);
    /* debug trace */
        RadioGroup rg = (RadioGroup) findViewById(R.id.rg_debug_output);
        // The groups are checked before their listeners are attached, so these first check() calls
        // do not fire onCheckedChanged and nothing is written back or persisted when the screen
        // opens.
        if (Logger.isDebug == false) {
            rg.check(R.id.rb_off);
        } else {
            rg.check(R.id.rb_on);
        }
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_off:
                        // This toggle changes only the static field and is not saved, unlike the
                        // log-file level below.
                        Logger.isDebug = false;
                        break;
                    case R.id.rb_on:
                        Logger.isDebug = true;
                        break;
                    default:
                        break;
                }
            }
        });
    /* log file */
        RadioGroup rl = (RadioGroup) findViewById(R.id.rg_log_file);
        // Any degree other than DEBUG or INFO, including DEFAULT and unknown values, shows as the
        // "none" button.
        if (Logger.degree == Logger.DEBUG) {
            rl.check(R.id.rb_debug);
        } else if (Logger.degree == Logger.INFO) {
            rl.check(R.id.rb_all);
        } else {
            rl.check(R.id.rb_none);
        }
        rl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_none:
                        Logger.degree = Logger.DEFAULT;
                        break;
                    case R.id.rb_debug:
                        Logger.degree = Logger.DEBUG;
                        break;
                    case R.id.rb_all:
                        Logger.degree = Logger.INFO;
                        break;
                    default:
                        break;
                }
                // Runs after every change, including the default branch, which saves the unchanged
                // degree again.
                SharedPrefHelper.setSysDebugDegree(Logger.degree);
            }
        });
    }

    /**
     * Starts an asynchronous read from the watch. The reply or error code arrives later in the
     * callback and is only logged, so the screen shows nothing.
     */
    public void bleTestClickEvent(View v) {
        Logger.d(TAG, "**************************BLE INFO********************************");
        BleHelper.getInstance().readWatchFile(4, 0, 0, new IResponse<RspLogWatchInfo>() {
            @Override
            public void onResponse(RspLogWatchInfo rspLogWatchInfo) {
                Logger.d(TAG, "RspLogWatchInfo " + rspLogWatchInfo.toString());
                // The payload bytes are decoded with the platform default charset, so non-text
                // data shows up garbled in the log.
                String info = new String(rspLogWatchInfo.getData());
                Logger.d(TAG, "BLE INFO -> " + info);
                Logger.d(TAG, "*****************************************************************");
                Logger.d(TAG, "**************************BLE INFO********************************");
                Logger.d(TAG, "BLE INFO -> " + info);
                Logger.d(TAG, "BLE INFO String Hex -> " + rspLogWatchInfo.toString());
                Logger.d(TAG, "*****************************************************************");
            }

            @Override
            public void onException(int i) {
                // Failures show only the numeric code in the debug log, with no message to the
                // user.
                Logger.d(TAG, "error " + i);
            }
        });
    }

    public void upload2webClickEvent(View v) {
        showlogChoose();
    }

  /**
   * Returns silently when the log directory does not exist, so no dialog appears at all.
   */
  private void showlogChoose() {
        final String logFilePath = MaibuWatchApplication.getLogFilePath();
        File file = new File(logFilePath);
        if (!file.exists()) {
            return;
        }
        // listFiles() returns null when the path is not a readable directory; the dialog then
        // lists nothing.
        final File[] files = file.listFiles();
        final DialogLogListFragment fileListFragment = new DialogLogListFragment(files);
        fileListFragment.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                // 创建URI
                Logger.i(TAG, "onItemClick: filepath=" + files[position].getAbsolutePath());
                Uri uri = Uri.fromFile(files[position]);
                // 日志文件按纯文本打开
                String type = "text/plain";
                // 设置intent的data和Type属性。
                intent.setDataAndType(uri, type);
                // 跳转
                startActivity(intent);
            }
        });
        fileListFragment.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no connection the dialog stays open and only a toast appears. When
                // connected, the whole log directory path is uploaded, not a single chosen file.
                if (NetUtils.isConnected()) {
                    fileListFragment.dismiss();
                    FromHttp.getInstance().uploadLog(logFilePath);
                } else {
                    Tshow.showShort(FactoryTestActivity.this, getString(R.string.toast_net_unused));
                }
            }
        });
        fileListFragment.show(getFragmentManager(), "logList");
    }

}
