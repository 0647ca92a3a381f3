/*
 * Carries a call event to the watch. It writes a call state byte chosen from the four constants,
 * then the caller's name, number and location as strings. The three strings are set after
 * construction and may be left null. getAppId returns the phone app id, where the message classes
 * return the message id.
 */
package com.api.nble.ptow.notify;

import android.text.TextUtils;

import com.api.nble.util.BytesWriteHelper;

public class PhoneData extends SysNotifyToWatch {
    public static final byte TYPE_COMING = 0;
    public static final byte TYPE_HAND_UP = 1;
    public static final byte TYPE_HAND_OFF = 2;
    public static final byte TYPE_MISS_CALL = 3;

    private byte type;
    private String name_value;
    private String phone_value;
    private String location_value;

    public PhoneData(byte type) {
        super(TYPE_PHONE);
        this.type = type;
    }

    @Override
    public byte[] getNotifyBytes() {
        BytesWriteHelper writeHepler = new BytesWriteHelper();
        writeHepler.write(init_object);
        writeHepler.write(app_type);
        writeHepler.write(type);
        // A null or empty name is replaced by a fixed placeholder string, so the name slot always
        // carries text. The number and location are passed on as they are.
        writeHepler.write(TextUtils.isEmpty(name_value) ? "未知" : name_value);
        writeHepler.write(phone_value);
        writeHepler.write(location_value);
        return writeHepler.toBytes();
    }


    public String getName_value() {
        return name_value;
    }

    public void setName_value(String name_value) {
        this.name_value = name_value;
    }

    public String getPhone_value() {
        return phone_value;
    }

    public void setPhone_value(String phone_value) {
        this.phone_value = phone_value;
    }

    public String getLocation_value() {
        return location_value;
    }

    public void setLocation_value(String location_value) {
        this.location_value = location_value;
    }

    @Override
    public int getAppId() {
        return SYS_APP_ID_PHONE;
    }

}
