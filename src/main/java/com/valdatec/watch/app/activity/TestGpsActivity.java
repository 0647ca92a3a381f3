/*
 * Shows a live list of location fixes from the Baidu location SDK. onCreate builds the list view
 * and its adapter over a shared ArrayList, then initGpsConfig configures and starts a
 * LocationClient. That client's listener appends each received BDLocation to the list and
 * refreshes the adapter, so MAdapter renders every stored fix as one row, oldest first. onDestroy
 * stops the client so no further fixes arrive.
 */
package com.valdatec.watch.app.activity;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.valdatec.watch.app.R;

import java.util.ArrayList;

public class TestGpsActivity extends AppCompatActivity {

    private final static String TAG = TestGpsActivity.class.getSimpleName();

    private ListView listView;
    private MAdapter mAdapter;
    /**
     * Backing store for MAdapter; only the location listener adds to it and nothing removes from
     * it, so it grows by one entry per fix for the life of the activity.
     */
    private ArrayList<BDLocation> bdLocations;
    LocationClient mLocationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_gps);

        // The list and adapter must exist before initGpsConfig starts the client, because the
        // listener writes to both.
        bdLocations = new ArrayList<BDLocation>();
        mAdapter = new MAdapter();

        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(mAdapter);

        initGpsConfig();
    }

    private void initGpsConfig() {
        mLocationClient = new LocationClient(getBaseContext());

        LocationClientOption option = new LocationClientOption();
        Log.i(TAG, "synceGPS:");
        // Device_Sensors mode with GPS opened asks the SDK for fixes from on-device positioning.
        option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);
        option.setOpenGps(true);
        option.setCoorType("");
        // Scan span in milliseconds; 3000 asks the client for a repeating fix about every three
        // seconds instead of a single one.
        int span = 3000;
        option.setScanSpan(span);
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                Log.i("testGetGps", "onReceiveLocation" + bdLocation.getLatitude() + "   " + bdLocation.getLongitude() + " Altitude=" + (int)bdLocation.getAltitude() +
                        " getRadius=" + bdLocation.getRadius());
                // Appending before notifying keeps getCount in step with the list, so the new fix
                // appears as the last row.
                bdLocations.add(bdLocation);
                mAdapter.notifyDataSetChanged();
            }
        });
        mLocationClient.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the client ends the periodic requests; without it the listener would keep
        // appending to a list that is no longer shown.
        mLocationClient.stop();
    }

    class MAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return bdLocations.size();
        }

        @Override
        public BDLocation getItem(int position) {
            return bdLocations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a row view is inflated only when there is none to reuse, and both
            // text views are overwritten on every call so no stale values remain.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_item_test_gps, null, false);
            }
            TextView tvValue = (TextView) convertView.findViewById(R.id.gpsValue);
            TextView tvTypeInfo = (TextView) convertView.findViewById(R.id.gpsTypeInfo);

            BDLocation bdLocation = getItem(position);
            tvValue.setText("Radius=" + String.format("%s", bdLocation.getRadius()) + " Altitude=" + String.format("%s", bdLocation.getAltitude()) + " Lat=" + String.format("%s", bdLocation.getLatitude()) + " Lon:" + String.format("%s", bdLocation.getLongitude()));

            // The type line starts with the row position, then adds a suffix by fix type; for
            // position 2 and a GPS fix with 7 satellites it reads 2GPS-7. Any other location type
            // leaves only the position.
            StringBuilder stringBuilder = new StringBuilder(""+position+"");
            switch (bdLocation.getLocType()){
                case BDLocation.TypeNetWorkLocation:
                    stringBuilder.append("NetWork-"+bdLocation.getNetworkLocationType());
                    break;
                case BDLocation.TypeGpsLocation:
                    stringBuilder.append("GPS-"+bdLocation.getSatelliteNumber());
                    break;
                case BDLocation.TypeOffLineLocation:
                    stringBuilder.append("OffLine");
                    break;
            }
            tvTypeInfo.setText(stringBuilder.toString());

            return convertView;
        }
    }
}
