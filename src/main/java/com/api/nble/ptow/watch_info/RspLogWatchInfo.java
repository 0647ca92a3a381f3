/*
 * Parses the watch's reply to a file-chunk request into the fields listed above, in that order,
 * through the readHelper set up by RspStatusEntity. With a non-zero status, parsing stops right
 * after the status byte, so the other fields keep their defaults and data stays null. If reading
 * runs past the packet and raises ArrayIndexOutOfBoundsException, data is reset to null.
 * LogWatchInfoReq treats a null data either way as the end of the transfer.
 */
package com.api.nble.ptow.watch_info;

import com.api.nble.util.BtLogger;
import com.api.nble.wtop.RspStatusEntity;
import com.valdatec.watch.app.utils.SecurityUtils;

import java.util.Arrays;

/**
 * 查询手环文件应答：
 * uint8 status 0表示成功，其他表示失败
 * uint8Reserved
 * uint16 fileCRC16
 * uint32 fileID
 * uint32 fileTotalSize
 * uint32 fileOffset
 * uint16 Data_size
 * uint8[Data_size] data
 */
public class RspLogWatchInfo extends RspStatusEntity {

    private final static String TAG = RspLogWatchInfo.class.getSimpleName();

    private byte status;
    private byte reserved;
    private short fileCRC16;
    private int fileID;
    private int fileTotalSize;
    private int fileOffset;
    private short dataSize;
    private byte[] data;

    public RspLogWatchInfo(byte[] data) {
        super(data, false);

        BtLogger.e(TAG, " readHelper " + SecurityUtils.printHexString(readHelper.getData()));
        try {

            status = readHelper.readByte();

            if(status != 0 ){
                return;
            }
            reserved = readHelper.readByte();
            fileCRC16 = readHelper.readShort();
            fileID = readHelper.readInt();
            fileTotalSize = readHelper.readInt();
            fileOffset = readHelper.readInt();
            dataSize = readHelper.readShort();
            // Exactly dataSize bytes are copied out of the read, so data matches the declared
            // size.
            this.data = new byte[dataSize];
            byte[] bytes = readHelper.readbytes(dataSize);

            System.arraycopy(bytes,0,this.data,0,dataSize);

        } catch (ArrayIndexOutOfBoundsException e) {
            BtLogger.e(TAG, "ArrayIndexOutOfBoundsException:" + e);
            // A null marks the reply as unusable, whatever fields were read before the failure.
            this.data = null;
        }
    }

    /**
     * Returns the parsed status byte in place of the base class's; 0 means success.
     */
    @Override
    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public short getFileCRC16() {
        return fileCRC16;
    }

    public void setFileCRC16(short fileCRC16) {
        this.fileCRC16 = fileCRC16;
    }

    public int getFileID() {
        return fileID;
    }

    public void setFileID(int fileID) {
        this.fileID = fileID;
    }

    public int getFileTotalSize() {
        return fileTotalSize;
    }

    public void setFileTotalSize(int fileTotalSize) {
        this.fileTotalSize = fileTotalSize;
    }

    public int getFileOffset() {
        return fileOffset;
    }

    public void setFileOffset(int fileOffset) {
        this.fileOffset = fileOffset;
    }

    public short getDataSize() {
        return dataSize;
    }

    public void setDataSize(short dataSize) {
        this.dataSize = dataSize;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * LogWatchInfoReq swaps the single chunk for the assembled file here before handing the object
     * to its caller.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "RspLogWatchInfo{" +
                "status=" + status +
                ", reserved=" + reserved +
                ", fileCRC16=" + fileCRC16 +
                ", fileID=" + fileID +
                ", fileTotalSize=" + fileTotalSize +
                ", fileOffset=" + fileOffset +
                ", dataSize=" + dataSize +
                ", data=" + Arrays.toString(data) +
                '}';
    }
}
