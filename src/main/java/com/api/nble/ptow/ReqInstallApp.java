/*
 * Streams an app package file to the watch in chunks whose offset and size the watch chooses. The
 * constructor opens the file and reads header fields into AppInfo. When the first five bytes read
 * "damai", it skips a 50-byte header and takes 50 off totalSize. Each getNextPocker writes a small
 * header and then reqSize bytes taken from recv_size past the header. onResponse reads the watch's
 * status, offset and size, reports progress, and on every ending closes the file and gives the
 * callback a one-byte status.
 */
package com.api.nble.ptow;

import com.api.nble.service.CmdContant;
import com.api.nble.service.IResponse;
import com.api.nble.util.BtLogger;
import com.api.nble.util.BytesUtils;
import com.api.nble.util.BytesWriteHelper;
import com.api.nble.wtop.RspStatusEntity;
import com.api.nble.wtop.RspTempInstallEntity;
import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.utils.SecurityUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ReqInstallApp extends BasePtoWEntity {

    /**
     * Opened in the constructor and closed by releaseData when onResponse ends the transfer.
     */
    private RandomAccessFile inputStream;
    private String charset = "utf-8";
    /**
     * Length of the data actually sent, meaning the file length less 50 when the header is valid.
     */
    private long totalSize = 0;
    /**
     * Offset the watch reports as already received. Both the next read position and the progress
     * figure come from it.
     */
    private int recv_size = 0;//已经请求回去的数据
    /**
     * Integer division makes this 46 bytes for the first chunk. After that, each reply replaces it
     * with the watch's req_size.
     */
    private short reqSize = 1024 / 22;
    /**
     * Static and private, so inside this class it hides the base class's instance TAG.
     */
    private static final String TAG = ReqInstallApp.class.getSimpleName();
    private AppInfo appInfo;

    /**
     * Starts with no callback; setResponse can attach one later.
     */
    public ReqInstallApp(File file) throws IOException {
        this(file, null);
    }

    public ReqInstallApp(File file, IResponse<RspStatusEntity> iResponse) throws IOException {
        super(CmdContant.SYS_CMD_INSTALL_APP, CmdContant.SYS_CMD_INSTALL_APP_ACK, iResponse);
        BtLogger.i(TAG, "ReqInstallApp");
        // Opened read-only; a missing file makes the constructor throw.
        inputStream = new RandomAccessFile(file, "r");
        BtLogger.i(TAG, "inputStream.length() = " + inputStream.length());
        totalSize = inputStream.length();
        BtLogger.i(TAG, "totalSize:" + (totalSize - 50));
        appInfo = new AppInfo();
        setValues(inputStream);

        if (appInfo.isFileValid()){//数据有效
            // setValues leaves the file pointer wherever its last read stopped, so this seek puts
            // it back at the start of the data.
            inputStream.seek(50);
            // For example, a 10050-byte file gives totalSize 10000.
            totalSize = totalSize - 50;
        }
    }

    public void setResponse(IResponse<RspStatusEntity> response){
        this.iResponse = response;
    }



    public long getTotalSize() {
        return totalSize;
    }


    /**
     * Header fields read from the package. The trailing numbers are the byte counts read for each
     * field. When the magic check fails, only magic_number is set and the rest stay null or 0, so
     * app_id 0 is then sent.
     */
    public class AppInfo {
        String magic_number;//5
        int magic_check;//4
        String app_uuid;//40
        int app_id;//4
        int device_type;//2
        int app_version;//4
        String app_name;//15
        int app_type;//1

        /**
         * Validity depends only on the five-byte magic; equals on a null field simply gives false.
         */
        public boolean isFileValid() {
            return "damai".equals(magic_number);
        }

        public String getMagic_number() {
            return magic_number;
        }

        public int getMagic_check() {
            return magic_check;
        }

        public String getApp_uuid() {
            return app_uuid;
        }

        public int getApp_id() {
            return app_id;
        }

        public int getDevice_type() {
            return device_type;
        }

        public int getApp_version() {
            return app_version;
        }

        public String getApp_name() {
            return app_name;
        }

        public int getApp_type() {
            return app_type;
        }

        @Override
        public String toString() {
            return "magic_number=" + magic_number + " magic_number=" + magic_number
                    + " magic_check=" + magic_check + " app_uuid=" + app_uuid + " app_id="
                    + app_id + " app_version=" + app_version + " app_name="
                    + app_name + " app_type=" + app_type;
        }
    }

    /**
     * Reads fixed offsets: magic at 0–4, check at 5–8, uuid at 10–49, app id at 50–53, device type
     * at 54–55, version at 58–61, name at 62–76 and type at 81. Strings are decoded as UTF-8 with
     * any padding bytes kept in the result.
     */
    private void setValues(RandomAccessFile inputStream) throws IOException {
        appInfo.magic_number = new String(readBytes(inputStream, 5), charset);
        BtLogger.i(TAG, "magic_number=" + appInfo.magic_number);
        if (appInfo.isFileValid()){
            appInfo.magic_check = BytesUtils.readInt(readBytes(inputStream, 4), 0);
            inputStream.seek(10);
            appInfo.app_uuid = new String(readBytes(inputStream, 40), charset);
            appInfo.app_id = BytesUtils.readInt(readBytes(inputStream, 4), 0);
            inputStream.seek(54);
            appInfo.device_type = BytesUtils.readShort(readBytes(inputStream, 2), 0);
            BtLogger.i("ReqInstallApp", "device_type=" + appInfo.device_type);
            inputStream.seek(58);
            appInfo.app_version = BytesUtils.readInt(readBytes(inputStream, 4), 0);
            appInfo.app_name = new String(readBytes(inputStream, 15), charset);
            inputStream.seek(81);
            appInfo.app_type = BytesUtils.readByte(readBytes(inputStream, 1), 0);
            BtLogger.i(TAG, "APPINFO=  " + appInfo.toString());
        }
    }

    /**
     * Loops because a read may return fewer bytes than asked. At end of file it stops early, and
     * the unread tail of the array stays zero, so a short file yields zero-padded data without
     * error.
     */
    private byte[] readBytes(RandomAccessFile inputStream, int length) throws IOException {
        int readSize = 0;
        byte[] bytes = new byte[length];
        int len = 0;
        while (readSize < length && (len = inputStream.read(bytes, readSize, length - readSize)) != -1) {
            readSize += len;
        }
        return bytes;
    }

    private void releaseData() {
        try {
            // Close errors are printed and ignored, so ending the transfer never throws.
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * Replaces the base handling: the reply is always parsed as RspTempInstallEntity, and the
     * callback receives a new one-byte RspStatusEntity rather than that object.
     */
    @Override
    public void onResponse(byte[] data) {
        BtLogger.i(TAG, "业务响应  " + SecurityUtils.printHexString(data));
        RspTempInstallEntity tempInstallEntity = builderRspEntityFromData(data, RspTempInstallEntity.class);
        BtLogger.i(TAG, " 业务响应  tempInstallEntity=" + tempInstallEntity);
        // Status 0 means the watch accepted the data so far and has reported its next offset and
        // size.
        if (tempInstallEntity.getStatus() == 0) {
            recv_size = tempInstallEntity.getRecv_size();
            reqSize = tempInstallEntity.getReq_size();
            // A requested size of 0 means the watch has everything, so the transfer ends with
            // status 0.
            if (reqSize == 0) {
                BtLogger.i(TAG, "安装app完成");
                hasNext = false;
                releaseData();
                if (iResponse!=null){
                    iResponse.onResponse(new RspStatusEntity(new byte[]{0}));
                }
            } else {
                // A request past the total ends the transfer with status 1 and closes the file.
                if (tempInstallEntity.getTotal_size() < recv_size + reqSize) {
                    BtLogger.i(TAG, "请求安装长度异常");
                    hasNext = false;
                    releaseData();
                    if (iResponse!=null){
                        iResponse.onResponse(new RspStatusEntity(new byte[]{1}));
                    }
                }else{
                    BtLogger.i(TAG, "继续发送 安装数据");
                    BtLogger.i(TAG, "安装包 发送 recv_size=" + recv_size + "  reqSize=" + reqSize);
                    // Percentage already received; for example, 5000 of 10000 gives 50.0.
                    float progress = recv_size * 100.0f / tempInstallEntity.getTotal_size();
                    if (iResponse != null) {
                        iResponse.onProgressUpdate(progress);
                    }
                }
            }
        }else{
            //请求出错
            hasNext = false;
            // Any non-zero status from the watch also closes the file and ends the transfer.
            releaseData();
            if (iResponse!=null){
                // The watch's status is narrowed to one byte and passed on unchanged.
                iResponse.onResponse(new RspStatusEntity(new byte[]{(byte) tempInstallEntity.getStatus()}));
            }
        }
        // The application-wide flag stays true only while this transfer still expects more
        // packets.
        MaibuWatchApplication.isIntallApp = hasNext;
    }

    /**
     * Packet layout: the byte 4, the app id, the total size cast to int, recv_size, the short
     * reqSize, and then the chunk. Values come from the latest reply, so this should run after
     * onResponse has updated them.
     */
    @Override
    protected byte[] getNextPocker() {
        try {
            BytesWriteHelper writeHelper = new BytesWriteHelper();
            writeHelper.write((byte) 4);
            writeHelper.write(appInfo.app_id);//app_id
            writeHelper.write((int) totalSize);//total_size
            writeHelper.write(recv_size);//recv_size
            writeHelper.write(reqSize);//req_size
            // Reads start at the offset the watch asked for (recv_size), counted after the skipped
            // header, so a resend of an earlier chunk sends that chunk's bytes.
            inputStream.seek((appInfo.isFileValid() ? 50 : 0) + recv_size);
            // When the file ends before reqSize bytes, the chunk is padded with zeros and not
            // shortened.
            writeHelper.write(readBytes(inputStream, reqSize));//uint8_t* pdata
            return writeHelper.toBytes();
        } catch (IOException e) {
            // On a read failure, the callback gets status 9 and null is returned. hasNext is left
            // as it was.
            BtLogger.i(TAG, "xxxxxxxxxxxxxxxxxxx手表请求的数据越界xxxxxxxxxxxxxxxx,totalSize=" + totalSize + ";recv_size=" + recv_size + ";reqSize=" + reqSize);
            if (iResponse != null) {
                iResponse.onResponse(new RspStatusEntity(new byte[]{9}));
            }
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public int getPriority() {
        // Priority 3 is below 5, so isNormalDataPriority is false for installs.
        return 3;
    }
}
