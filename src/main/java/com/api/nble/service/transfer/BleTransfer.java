/*
 * Splits outgoing business data into a header pocket (8 header bytes plus up to 12 data bytes) and
 * indexed follow-up pockets, and sends them one at a time. Each next pocket goes out only when a
 * successful data-write event arrives. After the last pocket, a 10 s timer waits for the peer's
 * ACK pocket. Incoming notifications are reassembled in NotifyDataEntity, checked against the
 * header's CRC, and answered with a 3-byte ACK pocket; the reassembled message is handed to the
 * listener when the ACK-write event arrives. All events come through EventBus: the constructor
 * registers, and release() must be called to unregister.
 */
package com.api.nble.service.transfer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.api.nble.event.EventBleConnStateChange;
import com.api.nble.util.BtLogger;
import com.api.nble.util.BytesUtils;
import com.api.nble.util.ProtocolUtils;
import com.valdatec.watch.app.utils.SecurityUtils;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

/**
 * 协议
 * 1. 协议包（包括包头与pocket）最大存储长度默认20byte
 * 2. 主动发送的命令是从0开始
 * 3. 如果不是理想协议包，只能舍弃
 * <p>
 * 协议格式 ：
 * 1. 包头：
 * 指令校验（1byte） 包数（1byte） 业务数据长度value（2byte）业务数据校验（2byte） 包头校验（2byte）
 * <p>
 * 2. pocket包：
 * ｜包索引（1byte）| 业务数据 |
 */
public class BleTransfer {
    private static final String TAG = BleTransfer.class.getSimpleName();

    /**
     * Byte limit for one pocket including its overhead: the header pocket spends 8 bytes on header
     * fields, and later pockets spend 1 byte on their index, leaving 19 data bytes.
     */
    public static final int POCKET_MAX_SIZE = 20;
    /**
     * First byte of both header pockets and ACK pockets.
     */
    public static final byte POCKET_HEADER = (byte) 0xC0;

    /**
     * Milliseconds to wait for the peer's ACK after the last pocket was written.
     */
    private static final int TIME_OUT = 10000;
    private static final int MSG_TIMEOUT_POCKET_ACK = 1;
    /**
     * Send-side state: packetNum counts pockets including the header, and curPacketIndex is the
     * next one to build; both are reset by clearTransferData.
     */
    private int packetNum = 0;
    private int curPacketIndex = 0;
    private byte[] bizData = null;

    private Handler mHandler;
    private BleControl mBleControl;
    private ITransferListener mTransferListener;
    /**
     * Receive-side reassembly state, reused across messages and emptied by resetTempData.
     */
    private NotifyDataEntity notifyDataEntity = null;
    /**
     * Gates sendNextPocket; send() sets it to true, so only setIsBleConnected(false) stops a
     * transfer that is in progress.
     */
    private boolean isBleConnected = false;

    /**
     * Static, so shared by every instance: the time the last complete message arrived, used with
     * rspmsg to drop repeats within 60 ms.
     */
    private static long lastsendtime=0;

    private static String rspmsg="";

    /**
     * An earlier complete message that is still undelivered when a new header arrives; it is
     * delivered first on the next ACK-write event.
     */
    byte[] buffer;

    public BleTransfer(BleControl bleControl, ITransferListener transferListener) {
        this.mBleControl = bleControl;
        this.mTransferListener = transferListener;
        this.notifyDataEntity = new NotifyDataEntity();
        // Uses the calling thread's looper if it has one, otherwise the main looper, so the
        // timeout callback runs on that thread.
        mHandler = new Handler(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The ACK never came: drop the outgoing data so later write events send nothing
                // more, then report the timeout.
                if (msg.what == MSG_TIMEOUT_POCKET_ACK) {
                    clearTransferData();
                    mTransferListener.onException(ITransferListener.EXP_TIME_OUT_ACK);
                }
                super.handleMessage(msg);
            }
        };

        // Without this, none of the onEvent methods receive anything.
        EventBus.getDefault().register(this);
    }

    public void release() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns true once the header pocket has been handed to BleControl, not once the peer has
     * confirmed; the remaining pockets follow through onEvent(EventCharacteristicDataWrite).
     * Calling it during a transfer restarts with the new data.
     */
    public boolean send(byte[] bizData) {
        setIsBleConnected(true);
        if (bizData == null || bizData.length == 0) {
            BtLogger.e(TAG, "bizData is null");
            return false;
        }
        initTransferData(bizData);
        sendNextPocket();
        return true;
    }

    /**
     * 发送下一个pocket包
     */
    private synchronized void sendNextPocket() {
        if (!isBleConnected) {
            BtLogger.e(TAG, "sendNextPocket: ble disconnected");
            return;
        }
        // Once every pocket is out, the next write success lands here and starts the ACK timer
        // instead of sending.
        if (hasNextPocket()) {
            byte[] pocket = getNextPocket();
            if (pocket != null) {
                mBleControl.send(pocket);
            }
        } else {
            setTimeOut(MSG_TIMEOUT_POCKET_ACK);
        }
    }

    public void setIsBleConnected(boolean connected) {
        isBleConnected = connected;
        // Also cancels any pending ACK timeout, so both a new send and a disconnect stop it.
        removeTimeOut(MSG_TIMEOUT_POCKET_ACK);
    }

    private void setTimeOut(int type) {
        mHandler.sendEmptyMessageDelayed(type, TIME_OUT);
    }

    private void removeTimeOut(int type) {
        mHandler.removeMessages(type);
    }

    /**
     * A failed write is reported, but the send state is kept; no further pocket goes out until
     * another successful write event.
     */
    public void onEvent(EventCharacteristicDataWrite writeResult) {
        if (writeResult.isWriteSuccess()) {
            sendNextPocket();
        } else {
            BtLogger.e(TAG, "BLE 写失败");
            mTransferListener.onException(ITransferListener.EXP_WRITE_FAILED);
        }
    }

    /**
     * Received data reaches the listener here, after the ACK write finishes, whether or not that
     * write succeeded. The error and duplicate paths in handleNotifyData reset the entity first,
     * so a complete entity here is normally one that got a success ACK.
     */
    public void onEvent(EventCharacteristicACKWrite writeResult) {
        if (!writeResult.isWriteSuccess()) {
            BtLogger.e(TAG, "BLE 写失败");
        }
        if (buffer != null) {
            mTransferListener.onDataRsp(buffer);//协议回应数据端
            buffer = null;
        }
        if (notifyDataEntity.isRecieveComplete()) {
            mTransferListener.onDataRsp(notifyDataEntity.getBizData());//协议回应数据端
            notifyDataEntity.resetTempData();
        }
    }

    /**
     * The peer's ACK ends the transfer: the timer is cancelled and the send state cleared before
     * the listener runs. Code -1 (a malformed ACK) matches no case, so the listener hears nothing.
     */
    public void onEvent(EventPocketACK pocketAck) {
        removeTimeOut(MSG_TIMEOUT_POCKET_ACK);
        clearTransferData();
        BtLogger.i(TAG, "onEvent: pocketAck=" + pocketAck.getCode());
        switch (pocketAck.getCode()) {
            case EventPocketACK.POCKET_SUCCESS_ACK:
                mTransferListener.onTransferSuccess();
                break;
            case EventPocketACK.ERROR_POCKET_INDEX:
                mTransferListener.onException(ITransferListener.EXP_POCKET_INDEX);
                break;
            case EventPocketACK.ERROR_POCKET_CRC:
                mTransferListener.onException(ITransferListener.EXP_POCKET_CRC);
                break;
            case EventPocketACK.ERROR_POCKET_SIZE:
                mTransferListener.onException(ITransferListener.EXP_POCKET_SIZE);
                break;
        }
    }

    public void onEvent(EventDataNotify dataNotify) {
        handleNotifyData(dataNotify.getData());
    }

    public void onEvent(EventBleConnStateChange connState) {
        BtLogger.i(TAG, "onEvent: " + " connState:" + connState.getConnState() + "!EventBleConnStateChange.isRealyConnected(connState.getConnState())=" + !EventBleConnStateChange.isRealyConnected(connState.getConnState()));
        // On any state that is not fully connected, both the held message and any partial
        // reassembly are discarded.
        if (!EventBleConnStateChange.isRealyConnected(connState.getConnState())) {
            BtLogger.i(TAG, "connState:" + connState.getConnState() + "  清空缓存");
            buffer = null;
            notifyDataEntity.resetTempData();
            BtLogger.i(TAG, "buffer是否为空:" + (buffer == null) + ", bizData是否为空：" + !(notifyDataEntity.bizData != null));
        }
    }


    /**
     * 处理协议数据 组合数据 回写节点信息回应
     */
    private synchronized void handleNotifyData(byte[] data) {
        BtLogger.i(TAG, "handleNotifyData: data=" + SecurityUtils.printHexString(data));
        // A valid header starts a new message; a complete message still held from before is copied
        // to buffer so it is delivered on the next ACK write instead of being overwritten. An
        // incomplete one (a packet was lost) is dropped.
        if (checkIsHeaderData(data)) {
            // Bytes 2-3 of the header hold the declared business-data length.
            short size = BytesUtils.readShort(data, 2);
            byte[] bizDataBuffer = notifyDataEntity.getBizData();
            BtLogger.i(TAG, "handleNotifyData: 是包头 bizDataSize=" + size + " bizData " + bizDataBuffer);
            if (bizDataBuffer == null || !notifyDataEntity.isRecieveComplete()) {
                buffer = null;
            } else {
                buffer = new byte[bizDataBuffer.length];
                System.arraycopy(bizDataBuffer, 0, buffer, 0, buffer.length);
            }
            notifyDataEntity.initSize(size);
        }
        BtLogger.i(TAG, " notifyDataEntity=" + notifyDataEntity);
        try {
            // Data that arrives before any header returns true without being stored and falls
            // through to the waiting branch. False means the pocket index was out of order, and
            // the entity has already been reset.
            if (!notifyDataEntity.addData(data)) {//丢弃该数据
                rspPocketAck(EventPocketACK.ERROR_POCKET_INDEX);
                mTransferListener.onException(ITransferListener.EXP_POCKET_INDEX);
            } else if (notifyDataEntity.isRecieveComplete()) {//协议数据接收完成
                BtLogger.i(TAG, "handleNotifyData: 协议包接收完成");
                if (notifyDataEntity.isCRCFailed()) {
                    BtLogger.e(TAG, "handleNotifyData: ERROR_POCKET_CRC");
                    rspPocketAck(EventPocketACK.ERROR_POCKET_CRC);
                    mTransferListener.onException(ITransferListener.EXP_POCKET_CRC);
                    // dropped, so the ACK write's completion does not deliver it as a reply
                    notifyDataEntity.resetTempData();
                } else {

                    // Milliseconds since the previous complete message, measured across all
                    // instances because lastsendtime is static.
                    int timesp = (int) (System.currentTimeMillis() - lastsendtime);
                    lastsendtime = System.currentTimeMillis();
                    BtLogger.i(TAG, "handleNotifyData: 业务数据接收成功");
                    // A message whose hex text equals the previous one and arrives within 60 ms
                    // counts as a repeat: no ACK is sent, and the entity is reset so the ACK-write
                    // event does not deliver it again.
                    if (timesp < 60 && rspmsg.equals(SecurityUtils.printHexString(notifyDataEntity.getBizData()))) {
                        BtLogger.i(TAG, "过滤重复接收手表消息  msg:" + rspmsg + " ");
                        rspmsg = SecurityUtils.printHexString(notifyDataEntity.getBizData());
                        byte[] decodeData = SecurityUtils.hexStringToBytes(rspmsg);
                        // Decodes a copy only for the log line below; the result is not delivered.
                        ProtocolUtils.decode(decodeData, 0x04);
                        BtLogger.i(TAG, "过滤重复接收手表消息  msg:" + SecurityUtils.printHexString(decodeData));
                        notifyDataEntity.resetTempData();
                        return;
                    }
                    // Kept for the repeat check on the next complete message.
                    rspmsg = SecurityUtils.printHexString(notifyDataEntity.getBizData());

                    // The completed message stays in notifyDataEntity until
                    // onEvent(EventCharacteristicACKWrite) passes it to the listener.
                    rspPocketAck(EventPocketACK.POCKET_SUCCESS_ACK);

                }
            } else {
                BtLogger.i(TAG, "handleNotifyData: 等待业务数据");
            }
        } catch (IllegalArgumentException e) {
            rspPocketAck(EventPocketACK.ERROR_POCKET_SIZE);
            mTransferListener.onException(ITransferListener.EXP_POCKET_SIZE);
            e.printStackTrace();
        }
    }

    /**
     * 协议回应
     */
    private void rspPocketAck(int pocketAck) {
        BtLogger.i(TAG, "rspPocketAck: 协议应答 pockeAck=" + pocketAck);
        mBleControl.rspPocketAck(EventPocketACK.getAckPocket(pocketAck));
    }

    /**
     * 数据包
     * 包头校验+包结构
     */
    private boolean checkIsHeaderData(byte[] data) {
        return data.length > 8 && data[0] == POCKET_HEADER && getHeadPocketCRC(data) == BytesUtils.readShort(data, 6);
    }

    private void initTransferData(byte[] data) {
        this.bizData = data;
        // Header capacity is 19 - 7 = 12 bytes, and each later pocket adds 19, so n pockets hold
        // 19n - 7 bytes. Example: 30 bytes gives ceil(37 / 19) = 2 pockets; 12 bytes gives 1; 13
        // bytes gives 2.
        this.packetNum = (int) Math.ceil((bizData.length + 7) * 1.0 / (POCKET_MAX_SIZE - 1));
        this.curPacketIndex = 0;
    }

    private void clearTransferData() {
        this.bizData = null;
        this.curPacketIndex = 0;
        this.packetNum = 0;
    }

    private boolean hasNextPocket() {
        return curPacketIndex < packetNum;
    }

    private byte[] getNextPocket() {
        if (bizData == null)
            return null;
        byte[] nextPocket;
        if (curPacketIndex == 0) {
            nextPocket = getHeaderPocket();
            curPacketIndex++;
            return nextPocket;
        }
        int pocketByte = POCKET_MAX_SIZE - 1;
        // the header pocket carries POCKET_MAX_SIZE - 8 bytes of biz data, each later pocket pocketByte
        int endIdx = POCKET_MAX_SIZE + (curPacketIndex - 1) * pocketByte - 8;
        // The index is misnamed: it is the start offset in bizData. Example with 30 bytes: pocket
        // 1 starts at 20 + 0 - 8 = 12 and takes min(19, 18) = 18 bytes, giving a 19-byte pocket
        // that begins with index 1.
        int validLen = Math.min(pocketByte, bizData.length - endIdx);
        nextPocket = new byte[validLen + 1];
        // The receiver requires this index to equal its running pocket count, which starts at 1
        // after the header.
        nextPocket[0] = (byte) curPacketIndex;
        System.arraycopy(bizData, endIdx, nextPocket, 1, validLen);
        curPacketIndex++;
        return nextPocket;
    }

    private byte[] getHeaderPocket() {
        //命令校验 + 包数 + bizdataSize + bizdataCRC + headerCRC
        byte headerPocketLength = 8;
        int validLen = Math.min(POCKET_MAX_SIZE - headerPocketLength, bizData.length);
        byte[] headerPocket = new byte[headerPocketLength + validLen];
        headerPocket[0] = POCKET_HEADER;
        headerPocket[1] = (byte) packetNum;
        // The length is stored as a short, read back as one by the receiver at offset 2.
        BytesUtils.writeShort(headerPocket, 2, (short) bizData.length);
        BytesUtils.writeShort(headerPocket, 4, getBizDataCRC());
        System.arraycopy(bizData, 0, headerPocket, headerPocketLength, validLen);
        // Written last because this CRC covers bytes 0-5 and the data bytes after 8, which must
        // all be in place first.
        BytesUtils.writeShort(headerPocket, 6, getHeadPocketCRC(headerPocket));
        return headerPocket;
    }

    private short getBizDataCRC() {
        return crcCompute(bizData, 0, bizData.length);
    }

    private short getHeadPocketCRC(byte[] data) {
        // The CRC of bytes 0-5 seeds the CRC of bytes 8 onward, which skips the CRC field at 6-7
        // itself.
        return crcCompute(data, 8, data.length - 8, crcCompute(data, 0, 6));
    }

    /**
     * The same byte-wise 16-bit update as the overload below, but continuing from inCrc so one CRC
     * can span two ranges.
     */
    private short crcCompute(byte[] data, int offset, int length, int inCrc) {
        int crc = inCrc;
        for (int i = offset; i < offset + length; i++) {
            crc = (crc >> 8 & 0xFF | crc << 8) ^ (data[i] & 0xFF);
            crc ^= (crc & 0xFF) >> 4;
            crc ^= (crc << 8) << 4;
            crc ^= ((crc & 0xFF) << 4) << 1;
        }
        crc &= 0xFFFF;
        return (short) crc;
    }

    private short crcCompute(byte[] data, int offset, int length) {
        // Starts from 0xFFFF; bits above 16 build up in the int, but no step reads them back, so
        // the final mask alone gives the 16-bit result.
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc = (crc >> 8 & 0xFF | crc << 8) ^ (data[i] & 0xFF);
            crc ^= (crc & 0xFF) >> 4;
            crc ^= (crc << 8) << 4;
            crc ^= ((crc & 0xFF) << 4) << 1;
        }
        crc &= 0xFFFF;
        return (short) crc;
    }

    private int getPocketNum(int size) {
        return (int) Math.ceil(size * 1.0 / BleTransfer.POCKET_MAX_SIZE);
    }

    /**
     * bizData == null means no header is in progress; numPocket holds the index expected on the
     * next follow-up pocket.
     */
    class NotifyDataEntity {
        int curRecievedSize = 0;
        int numPocket = 0;
        byte[] bizData = null;
        short bizCrc = 0;

        void initSize(int size) {
            curRecievedSize = 0;
            numPocket = 0;
            bizData = new byte[size];
        }

        /**
         * The first pocket after initSize is taken as the header, with its data CRC at bytes 4-5
         * and data from byte 8. Every later pocket must carry index numPocket in byte 0.
         */
        boolean addData(byte[] data) throws IllegalArgumentException {
            if (bizData == null) {
                BtLogger.d(TAG, "addData: 未收到包头 丢弃该数据");
                return true;
            }
            int bizDataStartIdx = 0;
            if (curRecievedSize == 0) {
                bizCrc = BytesUtils.readShort(data, 4);
                bizDataStartIdx = 8;
            } else {
                if (data[0] != numPocket) {
                    BtLogger.d(TAG, "addData: numIndex error need=" + numPocket + " cur=" + data[0]);
                    resetTempData();
                    return false;
                }
                bizDataStartIdx = 1;
            }
            // Checked before copying, so extra bytes never spill past the declared length; the
            // state is cleared before throwing.
            if (curRecievedSize + (data.length - bizDataStartIdx) > bizData.length) {
                BtLogger.d(TAG, "协议包数据超长 needSize=" + bizData.length + " curSize=" + curRecievedSize + (data.length - bizDataStartIdx));
                resetTempData();
                throw new IllegalArgumentException("协议包数据超长");
            } else {
                System.arraycopy(data, bizDataStartIdx, bizData, curRecievedSize, data.length - bizDataStartIdx);
                curRecievedSize += (data.length - bizDataStartIdx);
                numPocket++;
                return true;
            }
        }

        boolean isRecieveComplete() {
            // Only an exact byte count completes a message; the CRC is checked separately by the
            // caller.
            return bizData != null && curRecievedSize == bizData.length;
        }

        boolean isCRCFailed() {
            // Compared with bizCrc, the value taken from the header's bytes 4-5.
            short crc = crcCompute(bizData, 0, bizData.length);
            BtLogger.i(TAG, "isCRCFailed: 当前校验crc=" + Integer.toHexString(crc) + " 协议包中的crc=" + Integer.toHexString(bizCrc));
            return bizCrc != crc;
        }

        byte[] getBizData() {
            return bizData;
        }

        void resetTempData() {
            curRecievedSize = 0;
            numPocket = 0;
            // With bizData null, isRecieveComplete is false and addData ignores pockets until the
            // next header.
            bizData = null;
        }

        @Override
        public String toString() {
            return "NotifyDataEntity{" +
                    "curRecievedSize=" + curRecievedSize +
                    ", numPocket=" + numPocket +
                    ", bizData=" + Arrays.toString(bizData) +
                    ", bizCrc=" + bizCrc +
                    '}';
        }
    }
}
