/*
 * Keeps the app's login, device, version, sync-time and UI flags in Android SharedPreferences, and
 * keeps two server response objects as Java-serialized files in private app storage. Every static
 * accessor fetches the application context and the preference file again on each call, so nothing
 * is cached in this class. Most keys live in the "maibu_state" file. The last checked app version
 * and the watch user-info result each use their own file. Writes use commit(), so they run
 * synchronously on the caller's thread and report success as a boolean. sendUserInfo2Watch turns
 * the user's profile strings into numbers, hands them to BleHelper, and records the outcome later
 * from its callback.
 */
package com.valdatec.watch.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.api.nble.helper.BleHelper;
import com.api.nble.ptow.sys_config.SysPersonInfoData;
import com.api.nble.service.IResponse;
import com.api.nble.wtop.RspStatusEntity;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.network.entity.RstAdverInfo;
import com.valdatec.watch.app.network.entity.RstCheckUpgrade;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class SharedPrefHelper {

    private static org.apache.log4j.Logger logger;

    /**
     * Name of the preference file that holds almost every key below; reset() and cleanData() clear
     * only this file.
     */
    private static final String SP_NAME_STATE = "maibu_state";
    private static final String SP_KEY_LOGIN = "key_state";
    private static final String SP_KEY_TOKEN = "key_token";
    private static final String SP_KEY_DID = "key_did";
    private static final String SP_KEY_UID = "key_uid";
    private static final String SP_KEY_UNAME = "key_uname";
    /**
     * These key strings are what existing installs already have on disk, so renaming one, even to
     * fix its spelling, strands the saved value and makes its getter return the default.
     */
    private static final String SP_KEY_WOS_VERSION = "key_wos_verison";
    private static final String SP_KEY_BOOTLOADER_VERSION = "key_bootloader_verison";
    private static final String SP_KEY_DEVICE_TYPE = "key_device_type";
    private static final String SP_KEY_WEB_BOOTLOADER_VERSION = "key_web_bootloader_verison";
    private static final String SP_KEY_CUR_MAC = "key_mac";
    private static final String SP_KEY_DID_MAC_ADDRESS = "key_did_mac_address";
    private static final String SP_KEY_FILTER_VERION = "key_filter_version";

    private static final String SP_KEY_SHOW_OS_UPD = "key_show_os_upd";
    private static final String SP_KEY_TIME_CHECK_APP_VERSION = "key_time_check_app_version";
    private static final String SP_KEY_LAST_APP_VERSION = "key_time_last_app_version";
    private static final String SP_KEY_IS_APP_BACK = "key_is_app_back";
    private static final String SP_KEY_IS_INSTALL_APP = "key_is_install_app";
    private static final String SP_KEY_LOGIN_WEIXIN = "key_login_weixin";
    private static final String SP_KEY_TIME_CHECK_FILTER = "key_time_check_filter";
    private static final String SP_KEY_OS_REFRESH_STATE = "key_os_refresh_state";
    private static final String SP_KEY_LAST_UPLOADSPORT = "key_last_uploadsport";
    /**
     * Used as a preference file name, not as a key, so the value stored under it survives reset()
     * and cleanData().
     */
    public static final String APPVS_LAST_GET = "appvs_last_get";
    private static final String SP_KEY_LAST_UPLOADSLEEP = "sp_key_last_uploadsleep";


    /**
     * File name in the app's private files directory that holds the serialized RstCheckUpgrade.
     */
    private static final String LOCAL_WOS_VERSION_INFO = "Local_wos_version_info";
    /**
     * Public keys that are stored inside the SP_NAME_STATE file, like the private keys above.
     */
    public static final String  IS_FIRST_LOGIN = "is_first_login";
    public static final String  IS_AGREED_POLICY = "is_agreed_policy";

    /**
     * 查看登录状态
     * @return true 登陆， false 未登录
     */
    public static boolean getLoginState(){
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // Returns false until saveLoginSuccess() runs, and false again after reset() or
        // cleanData() remove the key.
        return  sharedPreferences.getBoolean(SP_KEY_LOGIN, false);
    }

    /**
     * 设置登录状态为已登录
     * @return 是否保存成功
     */
    public static boolean saveLoginSuccess() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // commit() writes synchronously and returns false if the write to disk failed; the same
        // holds for every save method below that returns its result.
        return sharedPreferences.edit().putBoolean(SP_KEY_LOGIN, true).commit();
    }

    public static boolean saveToken(String token){
        Log.i("SharedPrefHelper", "saveToken");
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putString(SP_KEY_TOKEN, token).commit();
    }

    public static String getToken(){
        SharedPreferences sharedPreferences =  MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // Returns "" when no token has been saved or after the file has been cleared.
        return sharedPreferences.getString(SP_KEY_TOKEN, "");
    }

    /**
     * 获取用户是否第一次登录的状态
     * @return
     */
    public static boolean getIsFirst(){
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // An absent key reads as true, so this stays true until setCancelFirst() runs, and it
        // becomes true again after the state file is cleared.
        return sharedPreferences.getBoolean(IS_FIRST_LOGIN, true);
    }

    public static boolean setCancelFirst(){
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putBoolean(IS_FIRST_LOGIN, false).commit();
    }

    /**
     * 获取用户是否同意协议
     * @return
     */
    public static boolean getIsGreedPolicy(){
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // An absent key also reads as true, so this returns true even if setGreedPolicy() was
        // never called; no method here stores false under this key.
        return sharedPreferences.getBoolean(IS_AGREED_POLICY, true);
    }

    /**
     * 设置用户同意协议
     * @return
     */
    public static boolean setGreedPolicy(){
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putBoolean(IS_AGREED_POLICY, true).commit();
    }
    public static boolean saveDId(String did){
        Log.i("SharedPrefHelper", "saveToken");
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putString(SP_KEY_DID, did).commit();
    }

    public static String getDId(){

        // This is the only accessor that checks for a null context. It returns null in that case
        // and "" when no id was saved, so callers must handle both; every other accessor would
        // throw NullPointerException instead.
        if(MaibuWatchApplication.getContext() == null) {
            LoggerUtils.debug(logger, "MaibuWatchApplication.getContext()= " + MaibuWatchApplication.getContext());
            return null;
        }

        SharedPreferences sharedPreferences =  MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        if(sharedPreferences == null)
            return  null;
        return sharedPreferences.getString(SP_KEY_DID, "");
    }

    public static boolean saveUId(int uid){
        Log.i("SharedPrefHelper", "saveToken");
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putInt(SP_KEY_UID, uid).commit();
    }

    public static int getUId(){
        SharedPreferences sharedPreferences =  MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // Returns 0 when no uid has been saved.
        return sharedPreferences.getInt(SP_KEY_UID, 0);
    }

    public static boolean saveUName(String uname){
        Log.i("SharedPrefHelper", "saveToken");
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putString(SP_KEY_UNAME, uname).commit();
    }

    public static String getUName(){
        SharedPreferences sharedPreferences =  MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.getString(SP_KEY_UNAME, "");
    }

    public static void reset() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // Clears only SP_NAME_STATE and discards the commit result. The APPVS_LAST_GET and
        // SP_NAME_USER_INFO files and the serialized object files are kept.
        sharedPreferences.edit().clear().commit();
    }

    public static boolean saveWatchOsVersion(int version) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putInt(SP_KEY_WOS_VERSION, version).commit();
    }

    public static int getWatchOsVersion() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // Returns 0 when the value is absent; the other version and type getters below use 0 the
        // same way.
        return sharedPreferences.getInt(SP_KEY_WOS_VERSION, 0);
    }

    public static boolean saveBootloaderVersion(int version) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putInt(SP_KEY_BOOTLOADER_VERSION, version).commit();
    }

    public static int getBootloaderVersion() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(SP_KEY_BOOTLOADER_VERSION, 0);
    }

    public static boolean saveDeviceType(int type) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putInt(SP_KEY_DEVICE_TYPE, type).commit();
    }

    public static int getDeviceType() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(SP_KEY_DEVICE_TYPE, 0);
    }

    public static boolean saveShowOsUpgradeDialog(boolean show) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putBoolean(SP_KEY_SHOW_OS_UPD, show).commit();
    }

    public static boolean getShowOsUpgradeDialog() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // Returns false when nothing has been stored.
        return sharedPreferences.getBoolean(SP_KEY_SHOW_OS_UPD, false);
    }

    public static boolean saveWebBootloaderVersion(int version) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putInt(SP_KEY_WEB_BOOTLOADER_VERSION, version).commit();
    }

    public static int getWebBootloaderVersion() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(SP_KEY_WEB_BOOTLOADER_VERSION, 0);
    }

    public static boolean saveLastTimeCheckAppVersion(long time) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // Stores the long exactly as given, so the caller chooses the time unit and must read it
        // back with the same unit.
        return sharedPreferences.edit().putLong(SP_KEY_TIME_CHECK_APP_VERSION, time).commit();
    }

    public static long getLastTimeCheckAppVersion() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(SP_KEY_TIME_CHECK_APP_VERSION, 0);
    }


    public static void saveOsRefreshAlertState(boolean isAlert) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // The commit result is dropped here, unlike the other save methods.
        sharedPreferences.edit().putBoolean(SP_KEY_OS_REFRESH_STATE, isAlert).commit();
    }

    public static boolean getOsRefreshAlertState() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // Returns true when the key is absent, so the alert state starts as on.
        return sharedPreferences.getBoolean(SP_KEY_OS_REFRESH_STATE, true);
    }

    public static boolean saveLastCheckAppVersion(int version) {
        // Written to the separate APPVS_LAST_GET file, so reset() and cleanData() leave it in
        // place.
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(APPVS_LAST_GET, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putInt(SP_KEY_LAST_APP_VERSION, version).commit();
    }

    public static long getLastCheckAppVersion() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(APPVS_LAST_GET, Context.MODE_PRIVATE);
        // The value is stored as an int and widened to long on return; 0 means nothing has been
        // saved.
        return sharedPreferences.getInt(SP_KEY_LAST_APP_VERSION, 0);
    }
    /**
     * 上次上传数据的时间
     */
    public static boolean saveLastUploadSport(long time) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // The save time is supplied by the caller; the getter returns 0 when nothing has been
        // saved.
        return sharedPreferences.edit().putLong(SP_KEY_LAST_UPLOADSPORT, time).commit();
    }

    public static long getLastUploadSport() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(SP_KEY_LAST_UPLOADSPORT, 0);
    }

    public static boolean saveLastUploadSleep(long time) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // Works like the sport upload time but under its own key, so the two times are tracked
        // separately.
        return sharedPreferences.edit().putLong(SP_KEY_LAST_UPLOADSLEEP, time).commit();
    }

    public static long getLastUploadSleep() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(SP_KEY_LAST_UPLOADSLEEP, 0);
    }

    /**
     * 保存 手环信息OsVersionInfo
     * @param context
     * @param wosVersionInfo
     */
    public static void saveWosVersionInfo(Context context, RstCheckUpgrade wosVersionInfo) {

        try {

            // MODE_PRIVATE truncates any existing file. If the write below then fails, the file is
            // left empty or partial, and getWosVersionInfo returns null for it.
            FileOutputStream out = context.openFileOutput(LOCAL_WOS_VERSION_INFO, Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(out);
            // RstCheckUpgrade and all of its field types must be Serializable. If not, a
            // NotSerializableException, which is an IOException, is caught and only logged.
            objectOutputStream.writeObject(wosVersionInfo);
            objectOutputStream.close();
            out.close();

        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {

            // Failures are only printed, and the caller gets no signal that nothing was saved.
            e.printStackTrace();
        }
    }

    /**
     * 获取 手环信息OsVersionInfo
     * @param context
     */

    public static RstCheckUpgrade getWosVersionInfo(Context context) {

        try {

            // When no file has been written yet, FileNotFoundException is raised here and the
            // method returns null.
            FileInputStream in = context.openFileInput(LOCAL_WOS_VERSION_INFO);
            ObjectInputStream inputStream = new ObjectInputStream(in);
            // If RstCheckUpgrade has changed incompatibly since the file was written, readObject
            // throws InvalidClassException, an IOException, and the method returns null.
            RstCheckUpgrade wosVersionInfo =  (RstCheckUpgrade)inputStream.readObject();
            // Closing the ObjectInputStream also closes the FileInputStream under it.
            inputStream.close();
            return wosVersionInfo;

        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (StreamCorruptedException e) {

            // StreamCorruptedException is a subclass of IOException, so its catch has to come
            // before the IOException catch. Java rejects a catch that an earlier supertype catch
            // has made unreachable.
            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        } catch (ClassNotFoundException e) {

            e.printStackTrace();
        }

        // Null is returned on every failure path, so a null result cannot tell a missing file
        // apart from a corrupted one.
        return null;
    }


    /**
     * 修改应用安装状态 true，已安装 false, 未安装
     * @return 是否保存成功
     */
    public static boolean changeInstallAppModle(boolean isInstall) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // This flag is separate from the INSTALL key used by setInstall() and isInstall(); the two
        // are stored and read independently.
        return sharedPreferences.edit().putBoolean(SP_KEY_IS_INSTALL_APP, isInstall).commit();
    }

    public static boolean isInstallApp() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(SP_KEY_IS_INSTALL_APP, false);
    }

    /**
     * 修改应用后台状态 true 已退后台 false 未退后台
     * @return 是否保存成功
     */
    public static boolean saveAppGoToBack(boolean isBack) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putBoolean(SP_KEY_IS_APP_BACK, isBack).commit();
    }

    public static boolean isAppInBack() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // Returns true when the key is absent, so the app counts as in the background until
        // saveAppGoToBack() is first called.
        return sharedPreferences.getBoolean(SP_KEY_IS_APP_BACK, true);
    }


    public static boolean saveLastTimeCheckFilterMsg(long time) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putLong(SP_KEY_TIME_CHECK_FILTER, time).commit();
    }

    public static long getLastTimeCheckFilterMsg() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // Returns 0 when no check time has been saved.
        return sharedPreferences.getLong(SP_KEY_TIME_CHECK_FILTER, 0);
    }

    public static boolean saveFilterMsgVersion(int version) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putInt(SP_KEY_FILTER_VERION, version).commit();
    }

    public static int getFilterMsgVersion() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // Returns 0 when no filter version has been saved.
        return sharedPreferences.getInt(SP_KEY_FILTER_VERION, 0);
    }

    public static boolean setIsWeixinLogin(boolean isWeixin) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putBoolean(SP_KEY_LOGIN_WEIXIN, isWeixin).commit();
    }

    public static boolean isWeixinLogin() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // Returns false when the key is absent.
        return sharedPreferences.getBoolean(SP_KEY_LOGIN_WEIXIN, false);
    }

    public static boolean cleanData() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // Does the same clear as reset(), but returns the commit result.
        return sharedPreferences.edit().clear().commit();
    }

    /**
     * 用户信息存储的SP
     */
    public static final String SP_NAME_USER_INFO = "user_info";
    /**
     * Key in SP_NAME_USER_INFO. It holds true only after the watch has answered the last
     * sendUserInfo2Watch with status 0, and false after a non-zero status or an exception.
     */
    public static final String SP_KEY_USER_INFO = "key_user_info";
    /**
     * 发送用户个人信息给手环
     * @param birthday 出生日期
     * @param gender 性别
     * @param height 身高
     * @param weight 体重
     * @param stepLength 步長
     * @param runningLength 跑步步长
     */
    public static void sendUserInfo2Watch(String birthday, String gender, String height, String weight, String stepLength, String runningLength) {

        // Each field is either parsed from its string or, when the string is null or blank, given
        // a fixed default.
        SysPersonInfoData userInfo = new SysPersonInfoData();

        if (birthday != null && !birthday.trim().equals(""))
            userInfo.setAge_year(Short.parseShort(birthday.substring(0, 4)));
        else {
            userInfo.setAge_year((short) 1990);
        }

        if (gender != null && !gender.trim().equals("")) {
            // Sex is true only when the string equals the localized "men" resource; any other
            // non-blank value gives false, and a blank value gives true.
            userInfo.setSex(gender.equals(MaibuWatchApplication.getContext().getString(R.string.user_gender_men)));
        } else {
            userInfo.setSex(true);
        }
        if (height != null && !height.trim().equals(""))
            userInfo.setHeight(Short.parseShort(height.substring(0, height.length() - 2)));
        else {
            userInfo.setHeight((short) 170);
        }
        if (weight != null && !weight.trim().equals("")) {
            // Weight is stored in tenths: "62.5kg" becomes 62.5, times 10 is 625. The cast
            // truncates toward zero, and the default of 650 uses the same scale.
            userInfo.setWeight((short) (Float.parseFloat(weight.substring(0, weight.length() - 2)) * 10));
        } else {
            userInfo.setWeight((short) 650);
        }
        if (stepLength != null && !stepLength.trim().equals(""))
            userInfo.setStep_length(Short.parseShort(stepLength.substring(0, stepLength.length() - 2)));
        else {
            userInfo.setStep_length((short) 69);
        }
        if (runningLength != null && !runningLength.trim().equals(""))
            userInfo.setRunning_length(Short.parseShort(runningLength.substring(0, runningLength.length() - 2)));
        else {
            userInfo.setRunning_length((short) 96);
        }
        Log.e("sendUserInfo2Watch", "-----" + userInfo.toString());


        // The call is asynchronous, so this method returns before the watch answers, and
        // SP_KEY_USER_INFO is updated later from the callback.
        BleHelper.getInstance().updateSysUserConfig(userInfo, new IResponse<RspStatusEntity>() {
            @Override
            public void onResponse(RspStatusEntity response) {
                Log.e("RspStatusEntity", "onResponse-response.getStatus():" + response.getStatus());
                // Only status 0 counts as success; any other status stores false.
                if(response.getStatus() == 0) {
                    MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_USER_INFO, Context.MODE_PRIVATE).edit()
                            .putBoolean(SP_KEY_USER_INFO, true).commit();
                }else {
                    MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_USER_INFO, Context.MODE_PRIVATE).edit()
                            .putBoolean(SP_KEY_USER_INFO, false).commit();
                }
            }

            @Override
            public void onException(int error) {
                // An exception also stores false, so a false flag means the last attempt did not
                // succeed, whatever the reason.
                MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_USER_INFO, Context.MODE_PRIVATE).edit()
                        .putBoolean(SP_KEY_USER_INFO, false).commit();
                Log.e("RspStatusEntity", "onException-error:" + error);
            }
        });

    }



    public static boolean saveSleepDataInput(String data) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // The key is written inline as a literal in SP_NAME_STATE, so any reader must use the
        // exact same string, and reset() clears it.
        return sharedPreferences.edit().putString("sleep_data_input", data).commit();
    }

    public static boolean saveSleepDataOutput(String data) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putString("sleep_data_output", data).commit();
    }


    public static boolean setTestPhoneState(boolean testState) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // Uses an inline literal key that is shared with getTestPhoneState(); the default is
        // false.
        return sharedPreferences.edit().putBoolean("key_is_test_phone", testState).commit();
    }

    public static boolean getTestPhoneState() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("key_is_test_phone", false);
    }


    public static boolean saveShowedKeepConn(boolean isShowed) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // Uses an inline literal key that is shared with isShowedKeepConn(); the default is false.
        return sharedPreferences.edit().putBoolean("key_showed_keep_conn", isShowed).commit();
    }

    public static boolean isShowedKeepConn() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("key_showed_keep_conn", false);
    }


    public static boolean saveConnstep(int step) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // Uses an inline literal key; getConnstep() returns 0 when nothing has been saved.
        return sharedPreferences.edit().putInt("key_conn_step", step).commit();
    }

    public static int getConnstep() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.getInt("key_conn_step", 0);
    }



    /**
     * 保存 广告信息
     * @param rstAdverInfo
     */
    public static void saveAdverInfo(RstAdverInfo rstAdverInfo) {

        try {

            // Using LOCAL_ADVER_INFO before its textual declaration is legal because the constant
            // is read inside a method body. A null application context here throws
            // NullPointerException, which the IO catches below do not handle.
            FileOutputStream out = MaibuWatchApplication.getContext().openFileOutput(LOCAL_ADVER_INFO, Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(out);
            // The same rules apply as for saveWosVersionInfo: RstAdverInfo must be Serializable,
            // the file is truncated first, and failures are only printed.
            objectOutputStream.writeObject(rstAdverInfo);
            objectOutputStream.close();
            out.close();

        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * 获取 广告信息
     */
    private static final String LOCAL_ADVER_INFO = "Local_adver_info";
    public static RstAdverInfo getAdverInfo() {

        try {

            FileInputStream in = MaibuWatchApplication.getContext().openFileInput(LOCAL_ADVER_INFO);
            ObjectInputStream inputStream = new ObjectInputStream(in);
            // Missing, corrupted or incompatible data all end in the catches below and return
            // null.
            RstAdverInfo adverInfo =  (RstAdverInfo)inputStream.readObject();
            inputStream.close();
            return adverInfo;

        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (StreamCorruptedException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        } catch (ClassNotFoundException e) {

            e.printStackTrace();
        }

        return null;
    }


    public static boolean saveLastShowAdver(long time) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // Stores the caller's long as is; the getter returns 0 when nothing has been saved.
        return sharedPreferences.edit().putLong("key_last_show_adver", time).commit();
    }

    public static long getLastShowAdver() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.getLong("key_last_show_adver", 0);
    }


    /**
     *
     *  这个是用户第一次绑定设备时候的日期
     */
    private static final String USER_BIND_TIME = "user_bind_time";
    public static boolean saveUserBindTime(String time) {

        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // The string is stored as given, with no format check.
        return sharedPreferences.edit().putString(USER_BIND_TIME, time).commit();
    }

    public static String getUserBindTime() {

        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // When nothing is stored, this returns a fixed default string, never "".
        return sharedPreferences.getString(USER_BIND_TIME, "2017-6-1 12:12:12");
    }



    /**
     *
     *  保存跑步信息从web平台同步的进度，以时间戳为准
     *  默认是时间戳 2017年6月1日 12:12:12
     *
     */
    private static final String WEB_SPORT_SYNC_DATA = "web_sport_sync_data";
    public static boolean saveWebSportSyncTime(long lastSyncTime) {

        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putLong(WEB_SPORT_SYNC_DATA, lastSyncTime).commit();
    }

    public static long getWebSportSyncTime() {

        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // The default is a fixed non-zero constant instead of 0, so a caller that never saved a
        // time receives that constant.
        return sharedPreferences.getLong(WEB_SPORT_SYNC_DATA, 1496290332000l);
    }


    /**
     *  网络的最后同步时间
     *
     */
    private static final String WEB_SLEEP_SYNC_DATA = "web_sleep_sync_data";
    public static boolean saveWebSleepSyncTime(long lastSleepSyncTime) {

        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putLong(WEB_SLEEP_SYNC_DATA, lastSleepSyncTime).commit();
    }

    public static long getWebSleepSyncTime() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // Uses the same fixed default as the sport sync time.
        return sharedPreferences.getLong(WEB_SLEEP_SYNC_DATA, 1496290332000l);
    }

    /**
     *
     * 是否正在同步数据
     */

    private static final String IS_SYNC_NET_DATA = "is_sync_net_data";
    public static boolean saveIsSyncData(boolean isSyncData) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putBoolean(IS_SYNC_NET_DATA, isSyncData).commit();
    }

    public static boolean isSyncData() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // The flag persists across restarts, so a true value stays until saveIsSyncData(false) is
        // called or the state file is cleared.
        return sharedPreferences.getBoolean(IS_SYNC_NET_DATA, false);
    }


    /**
     *
     *  保存调试日志的级别
     */
    private static final String DEBUG_DEGREE = "debug_degree";
    public static boolean setSysDebugDegree(int degree) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putInt(DEBUG_DEGREE, degree).commit();
    }

    public static int getSysDebugDegree() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // Returns Logger.DEFAULT when no level has been saved.
        return sharedPreferences.getInt(DEBUG_DEGREE, Logger.DEFAULT);
    }


    /**
     *
     *  判断是否已经安装好手机app.to install
     */
    private static final String INSTALL = "install";
    public static boolean setInstall(boolean install) {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putBoolean(INSTALL, install).commit();
    }
    public static boolean isInstall() {
        SharedPreferences sharedPreferences = MaibuWatchApplication.getContext().getSharedPreferences(SP_NAME_STATE, Context.MODE_PRIVATE);
        // Returns false when the key is absent, independently of isInstallApp().
        return sharedPreferences.getBoolean(INSTALL, false);
    }


}
