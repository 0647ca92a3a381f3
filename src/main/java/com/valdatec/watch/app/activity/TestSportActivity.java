/*
 * Test screen for the watch link: it lists sport records held in LocalBleService's static
 * tempSportEntities and lets buttons push a third-party notification to the watch. btnClick maps a
 * button id to a watch app id. handleThrdData wraps a link id and payload in ThrdNotifyData inside
 * a ReqPhoneNotify, and BleHelper sends it, with the IResponse callback reporting the outcome as a
 * toast. Sending happens only when SharedPrefHelper holds a non-empty device id.
 */
package com.valdatec.watch.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.api.nble.helper.BleHelper;
import com.api.nble.ptow.ReqPhoneNotify;
import com.api.nble.ptow.notify.ThrdNotifyData;
import com.api.nble.service.IResponse;
import com.api.nble.service.LocalBleService;
import com.api.nble.wtop.RspStatusEntity;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.network.entity.TempSportEntity;
import com.valdatec.watch.app.utils.SharedPrefHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TestSportActivity extends BaseActivity {

    private ListView listView;

    private final static String TAG = "TestSportActivity";
    /**
     * Shared by every row of MAdapter to render record times.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test_sport);

        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new MAdapter());
    }


    /**
     * Takes the clicked view; its id picks the watch app id, with button6 and button7 both sending
     * 30720 (1024 * 30), and other ids do nothing. Every case sends link id 1 with an empty
     * payload.
     */
    public void btnClick(View view) {
        switch (view.getId()) {
            case R.id.button5:
                handleThrdData(0x280F21, "1", new byte[]{});
                break;
            case R.id.button6:
                handleThrdData(1024 * 30, "1", new byte[]{});
                break;
            case R.id.button7:
                handleThrdData(1024 * 30, "1", new byte[]{});
                break;
            default:
                break;
        }
    }

    private void handleThrdData(int watchAppId, String linkId, byte[] data) {
        // Without a stored device id the request is skipped silently, so nothing is sent and no
        // toast appears.
        if (!TextUtils.isEmpty(SharedPrefHelper.getDId())) {
            Log.i(TAG,"====收到第三方请求数据 linkId=" + linkId);
            //数据回传手表
            ThrdNotifyData thrdNotifyData = new ThrdNotifyData(linkId, data);
            ReqPhoneNotify phoneNotify = new ReqPhoneNotify(thrdNotifyData, watchAppId, new IResponse<RspStatusEntity>() {
                @Override
                public void onResponse(RspStatusEntity response) {
                    Log.i(TAG,"====第三方phoneAppId=" + linkId + "" + response.getStatus());
                    // Status 0 counts as delivered; any other status is shown raw as the toast
                    // text.
                    if (response.getStatus() == 0) {
                        toastMsg("Sent to the watch");
                    } else {
                        toastMsg("" + response.getStatus());
                    }
                }

                @Override
                public void onException(int error) {
                    Log.i(TAG,"====第三方app发送 onException=" + error);
                    toastMsg("发送 onException");
                }
            });
            BleHelper.getInstance().sendReq(phoneNotify);
        }
    }

    class MAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the static list in LocalBleService directly, so the rows show whatever that
            // service has stored when the list asks for them.
            return LocalBleService.tempSportEntities.size();
        }

        @Override
        public TempSportEntity getItem(int position) {
            return LocalBleService.tempSportEntities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.layout_test_sport, null, false);
            TextView sport_time = (TextView) convertView.findViewById(R.id.sport_time);
            TextView sport_status = (TextView) convertView.findViewById(R.id.sport_status);

            // getTime is taken as epoch milliseconds for Date and formatted as yyyy-MM-dd
            // HH:mm:ss, while the result value becomes text by string concatenation.
            sport_time.setText(formatter.format(new Date(getItem(position).getTime())));
            sport_status.setText("" + getItem(position).getResult());

            return convertView;
        }
    }
}
