/*
 * Holds command codes as short constants: system commands, the device's replies to them, and
 * user-level commands with their replies. Most reply codes are the command plus 0x32; e.g.
 * SYS_CMD_SYNC_TIME 0x0B + 0x32 = 0x3D, and SYS_CMD_GET_APP_LIST 0x15 + 0x32 = 0x47.
 */
package com.api.nble.service;

public class CmdContant {

    /** 系统命令 **/
    /**
     * 同步时间
     */
    public static final short SYS_CMD_SYNC_TIME = 0x0B;
    /**
     * 绑定设备
     */
    public static final short SYS_CMD_BIND_DEVICE = 0x0C;
    /**
     * 取消绑定
     */
    public static final short SYS_CMD_BIND_CANCEL = 0x0D;
    /**
     * 发送控制指令到设备
     */
    public static final short SYS_CMD_CONTROL = 0x0F;
    /**
     * 获取应用列表
     */
    public static final short SYS_CMD_GET_APP_LIST = 0x15;
    /**
     * 卸载 应用
     */
    public static final short SYS_CMD_UNINSTALL_APP = 0x16;
    /**
     * 安装应用
     */
    public static final short SYS_CMD_INSTALL_APP = 0x17;
    /**
     * 获取日志文件
     */
    public static final short SYS_CMD_GET_WATCH_FILE_INFO = 0x18;
    /**
     * 更新应用参数
     */
    public static final short SYS_CMD_UPDATE_APP_PARAM = 0x21;
    /**
     * 获取应用参数
     */
    public static final short SYS_CMD_FETCH_APP_PARAM = 0x22;
    /**
     * 更新系统参数
     */
    public static final short SYS_CMD_UPDATE_SYS_PARAM = 0x23;

    /**
     * 设备应答 ACK的指令大多是上面指令的基础上加了0x32
     */
    /**
     * 同步时间
     */
    public static final short SYS_CMD_SYNC_TIME_ACK = 0x3D;
    /**
     * 绑定设备
     */
    public static final short SYS_CMD_BIND_DEVICE_ACK = 0x3E;
    /**
     * 取消绑定
     */
    public static final short SYS_CMD_BIND_CANCEL_ACK = 0x3F;
    /**
     * 发送控制指令到设备 ACK
     */
    public static final short SYS_CMD_CONTROL_ACK = 0x41;
    /**
     * 保持链接
     */
    public static final short SYS_CMD_KEEP_ALIVE_ACK = 0x0E;

    /**
     * 0x0E + 0x32 = 0x40, so this pair follows the same offset.
     */
    public static final short SYS_CMD_KEEP_ALIVE = 0x40;

    /**
     * 获取应用列表
     */
    public static final short SYS_CMD_GET_APP_LIST_ACK = 0x47;

    public static final short SYS_CMD_UNINSTALL_APP_ACK = 0x48;

    public static final short SYS_CMD_INSTALL_APP_ACK = 0x49;

    public static final short SYS_CMD_GET_WATCH_LOG_FILE_ACK = 0x4A;

    /**
     * 0x21 + 0x32 = 0x53; the two lines below pair 0x22 with 0x54 and 0x23 with 0x55 the same way.
     */
    public static final short SYS_CMD_UPDATE_APP_PARAM_ACK = 0x53; //更新应用程序参数

    public static final short SYS_CMD_FETCH_APP_PARAM_ACK = 0x54; //获取应用程序参数

    public static final short SYS_CMD_UPDATE_SYS_PARAM_ACK = 0x55; //更新系统参数

    /**
     * ov_cmd_t
     */

    public static final short USER_CMD_WATCH_REQUEST = 0xA1;// 手机向手表请求
    public static final short USER_CMD_WATCH_REQUEST_ACK = 0x6F;// 手机向手表请求 回复


    /**
     * ov_cmd_http_t
     */

    public static final short USER_CMD_PHONE_NOTIFY = 0x79;// 手机向手表通知
    /**
     * 0x79 + 0x32 = 0xAB.
     */
    public static final short USER_CMD_PHONE_NOTIFY_ACK = 0xAB;// 手机向手表通知 回复


    public static final short USER_CMD_GET_WATCH_INFO = 0x83;// 获取手表信息通知

    /**
     * 0x83 + 0x32 = 0xB5.
     */
    public static final short USER_CMD_GET_WATCH_INFO_ACK = 0xB5;// 获取手表信息通知 回复

}
