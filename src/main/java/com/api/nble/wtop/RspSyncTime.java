/*
 * Parses the sync-time reply describing the watch and stores part of it in shared preferences.
 * After a zero status it reads in fixed order: a type byte, a user int, a 14-byte device string, a
 * skipped short, the softdevice short, an OS version int, then four status bytes. It saves the OS
 * version and device type, and saves sd_version as the bootloader version only when the OS version
 * is at least 0x10C. On nonzero status nothing is read or saved, and the fields stay zero or null.
 */
package com.api.nble.wtop;

import com.valdatec.watch.app.utils.SharedPrefHelper;

public class RspSyncTime extends RspStatusEntity {
    private byte device_type;// 设备类型
    private int id_user;// 用户id
    private String id_device;// 设备id号
    private int sd_version;// softdevice版本号
    private int os_version;// 软件版本号
    private byte has_onset;// 判断是否在基座上 0为不在 1为在
    private byte need_upgrade;// 是否需要升级 0为否 1为是
    private byte need_cfg;// 服务器下发配置 0为否 1为是或者未知
    private byte power;// 电量

    public RspSyncTime(byte[] data) {
        super(data);
        if (status != 0) {
            return;
        }
        device_type = readHelper.readByte();
        id_user = readHelper.readInt();
        id_device = readHelper.readString(14);
        // These two bytes are read and dropped so the following fields start at the right offsets.
        readHelper.readShort();
        sd_version = readHelper.readShort();
        os_version = readHelper.readInt();
        has_onset = readHelper.readByte();
        need_upgrade = readHelper.readByte();
        need_cfg = readHelper.readByte();
        power = readHelper.readByte();

        SharedPrefHelper.saveWatchOsVersion(os_version);
        // OS version 0x10B (267) skips this save; 0x10C (268) does it.
        if(os_version >= 0x10C){
        	SharedPrefHelper.saveBootloaderVersion(sd_version);
        }
        SharedPrefHelper.saveDeviceType(device_type);
    }

    public byte getDevice_type() {
        return device_type;
    }

    public int getId_user() {
        return id_user;
    }

    public String getId_device() {
        return id_device;
    }

    public int getSd_version() {
        return sd_version;
    }

    public int getOs_version() {
        return os_version;
    }

    public byte getHas_onset() {
        return has_onset;
    }

    public byte getNeed_upgrade() {
        return need_upgrade;
    }

    public byte getNeed_cfg() {
        return need_cfg;
    }

    public byte getPower() {
        return power;
    }

    @Override
    public String toString() {
        return "设备类型：" + device_type + " 用户ID:" + id_user + " 设备ID:" + id_device + " softdevice版本号:"
                + sd_version + "  系统版本号：" + os_version + "  是否在基座上：" + has_onset + " 是否需要升级：" + need_upgrade
                + " 服务器下发配置:" + need_cfg +" 电量：" + power;
    }

}
