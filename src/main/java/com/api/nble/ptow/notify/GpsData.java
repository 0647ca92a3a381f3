/*
 * Serialises a location update for the watch: marker, GPS type, longitude, latitude, horizontal
 * accuracy, altitude and vertical accuracy. Longitude and latitude are each written as a fixed
 * 16-byte UTF-8 field. The coordinates arrive through the constructor as text. The three numeric
 * fields stay zero unless their setters run before getNotifyBytes.
 */
package com.api.nble.ptow.notify;

import android.util.Log;

import com.api.nble.util.BytesWriteHelper;

import java.io.UnsupportedEncodingException;

public class GpsData extends SysNotifyToWatch {

    private String longitude_value;// 经度

    private String latitude_value; // 纬度

    private short h_accuracy; // 水平方向的误差（m）

    private int altitude; // 海拔

    private short v_accuracy;// 垂直方向的误差（m）

    public GpsData(String longitude_value, String latitude_value) {
        super(TYPE_GPS);
        this.longitude_value = longitude_value;
        this.latitude_value = latitude_value;
    }

    @Override
    public byte[] getNotifyBytes() {
        Log.i("GpsData","longitude_value = "+longitude_value+"   latitude_value = "+latitude_value);
        BytesWriteHelper writeHepler = new BytesWriteHelper();
        writeHepler.write(init_object);
        writeHepler.write(app_type);
        // Coordinates go through fomortData rather than being written as plain strings, so each
        // one takes exactly 16 bytes in the message.
        writeHepler.write(fomortData(longitude_value));
        writeHepler.write(fomortData(latitude_value));
        writeHepler.write(h_accuracy);
        writeHepler.write(altitude);
        writeHepler.write(v_accuracy);
        return writeHepler.toBytes();
    }


    public void setH_accuracy(short h_accuracy) {
        this.h_accuracy = h_accuracy;
    }

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    private byte[] fomortData(String value) {
        byte[] data = new byte[16];
        try {
            // UTF-8 编码，截断或补零到 16 字节
            byte[] t_data = value.getBytes("utf-8");
            // For example, the 9-byte value 116.39712 fills bytes 0 to 8 and leaves bytes 9 to 15
            // zero, while a 20-byte value loses its last 4 bytes.
            System.arraycopy(t_data, 0, data, 0, Math.min(t_data.length, 16));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return data;
    }

    public void setV_accuracy(short v_accuracy) {
        this.v_accuracy = v_accuracy;
    }
}
