/*
 * Fetches a file from the watch in chunks. Each outgoing packet asks for requestSize bytes
 * starting at fileOffset, and each reply is parsed by RspLogWatchInfo and copied into reqData at
 * the current offset. fileOffset then advances by the bytes kept. hasNext turns false when the
 * offset reaches the total size the first accepted reply reported, or when a reply fails or is
 * empty. Once no packet is left, the caller's IResponse gets onException(5) if nothing was
 * gathered, or otherwise the last reply carrying the whole buffer.
 */
package com.api.nble.ptow.watch_info;

import com.api.nble.ptow.BasePtoWEntity;
import com.api.nble.service.CmdContant;
import com.api.nble.service.IResponse;
import com.api.nble.util.BtLogger;
import com.api.nble.util.BytesWriteHelper;
import com.api.nble.util.CRC16Util;
import com.valdatec.watch.app.utils.SecurityUtils;

import java.util.Arrays;

/**
 * 请求手环文件，按偏移分包读取并拼接
 */
public class LogWatchInfoReq extends BasePtoWEntity {

    private static final   String TAG_LOG               = LogWatchInfoReq.class.getSimpleName();
    private int fileID;
    /**
     * Next byte position to request; getNextPocker sends it and onResponse advances it by the
     * bytes kept from each reply.
     */
    private int fileOffset;
    private int requestSize;
    /**
     * Set from the first accepted reply and used as the stop point and the clipping limit for
     * every later chunk.
     */
    private int fileTotalSize;

    public final static int             FILE_TYPE_LOG      = 1;//表示log文件
    public final static int             FILE_TYPE_SENSOR      = 2;//表示sensor文件



    private BytesWriteHelper writeHelper ;
    /**
     * Assembled file contents; it is null until the first accepted reply and grows to fileOffset +
     * length as chunks arrive.
     */
    private byte[] reqData;

    public LogWatchInfoReq(int fileID,int fileOffset, int requestSize,
                           IResponse<RspLogWatchInfo> iResponse) {
        super(CmdContant.SYS_CMD_GET_WATCH_FILE_INFO, CmdContant.SYS_CMD_GET_WATCH_LOG_FILE_ACK, iResponse);
        this.fileID = fileID;
        this.fileOffset = fileOffset;
        this.requestSize = requestSize;
        BtLogger.e(TAG_LOG, "------> 请求手环文件 ");
    }

    @Override
    protected byte[] getNextPocker() {

        // The body is three ints in the order fileID, fileOffset, requestSize, built fresh on each
        // call so it always reflects the current offset.
        writeHelper = new BytesWriteHelper();
        writeHelper.write(fileID);
        writeHelper.write(fileOffset);
        writeHelper.write(requestSize);

        if (writeHelper == null) {
            return null;
        }
        return writeHelper.toBytes();
    }

    @Override
    public void onResponse(byte[] data) {
        BtLogger.e(TAG_LOG, " onResponse--> " + SecurityUtils.printHexString(data));
        RspLogWatchInfo rspLogWatchInfo = new RspLogWatchInfo(data);
        BtLogger.e(TAG_LOG, " rspLogWatchInfo--> " + rspLogWatchInfo.toString());
        byte[] data1 = rspLogWatchInfo.getData();
        // Stops on a non-zero status, a missing or empty chunk, or an offset outside
        // 0..totalSize-1; RspLogWatchInfo leaves data null on a failed status or a short packet.
        if (rspLogWatchInfo.getStatus() != 0 || data1 == null || data1.length == 0 || fileOffset < 0
                || fileOffset >= rspLogWatchInfo.getFileTotalSize()) {
            hasNext =  false ;

        }else{
            // The first accepted reply fixes fileTotalSize and starts an empty buffer.
            if(reqData == null){
                fileTotalSize = rspLogWatchInfo.getFileTotalSize();
                reqData = new byte[0];
            }
            BtLogger.e(TAG_LOG, "rspLogWatchInfo.getFileTotalSize() "+rspLogWatchInfo.getFileTotalSize() + " reqData--> "
                    + reqData.length+" fileOffset "+fileOffset + " data1 "+data1.length);
            int length  = data1.length;
            // Clips the last chunk to the file end, and the long cast keeps the sum from
            // overflowing int. E.g. total 1000, offset 900 and a 256-byte chunk give a length of
            // 100.
            if((long) fileOffset + data1.length > fileTotalSize){
                length = fileTotalSize - fileOffset;
            }
            // Arrays.copyOf keeps earlier bytes and zero-pads the new tail before the chunk is
            // copied in.
            if(fileOffset + length > reqData.length){
                reqData = Arrays.copyOf(reqData, fileOffset + length);
            }
            System.arraycopy(data1,0,reqData,fileOffset,length);
            fileOffset +=length;
            // Exact equality marks completion; the clip above keeps fileOffset from passing
            // fileTotalSize.
            if(fileOffset == fileTotalSize){
                hasNext = false;
            }
            BtLogger.e(TAG_LOG, "length "+length+" fileOffset "+fileOffset + " reqData.length " + reqData.length
                    +" hasNext "+hasNext);
        }

        // Runs after the reply that ended the transfer, whether it completed or failed.
        if (!hasNextPocker()) {
            BtLogger.e(TAG_LOG,"iResponse "+iResponse);
            if (iResponse != null) {
                // Error code 5 is reported when no chunk was ever stored.
                if(reqData == null || reqData.length == 0) {
                    iResponse.onException(5);
                }else {
                    CRC16Util.crcCompute(reqData, 0, reqData.length);
                    // The final reply object is reused as the carrier with its data replaced by
                    // the full buffer; its other fields still describe only that last chunk.
                    rspLogWatchInfo.setData(reqData);
                    iResponse.onResponse(rspLogWatchInfo);
                }
            }
        }
    }

    @Override
    public boolean hasNextPocker() {

        return hasNext;
    }

    @Override
    public int getPriority() {
        return 5;
    }
}
