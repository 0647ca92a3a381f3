/*
 * Runs the phone side of a framed BLE protocol with a watch: requests arrive through sendReq or as
 * EventBus events, wait in two queues, and are sent one at a time. Sender turns each request's
 * pockers into frames, and BleSender writes each frame in 20-byte chunks, writing the next chunk
 * only when an EvInnerWriteResult reports success. After a frame whose task needs a reply, sending
 * pauses until a matching reply or a 10-second timeout on the main-looper handler. NotifyReceiver
 * rebuilds frames from notifications and routes them to Sender or, for command 161, to
 * watch-request handling. Connection events fail pending tasks or start a time sync.
 */
package com.api.nble.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.api.nble.event.EvConnState;
import com.api.nble.event.EvInnerConnResult;
import com.api.nble.event.EvInnerNotifyData;
import com.api.nble.event.EvInnerWriteResult;
import com.api.nble.helper.BleHelper;
import com.api.nble.helper.IScanListener;
import com.api.nble.helper.ISrvCmd;
import com.api.nble.ptow.BasePtoWEntity;
import com.api.nble.ptow.ReqBindDevice;
import com.api.nble.ptow.ReqInstallApp;
import com.api.nble.ptow.ReqPhoneNotify;
import com.api.nble.ptow.ReqSyncTime;
import com.api.nble.ptow.RspToWatchReq;
import com.api.nble.ptow.notify.NotifyToWatch;
import com.api.nble.util.BytesUtils;
import com.api.nble.util.ProtocolUtils;
import com.api.nble.wtop.RspBindDevice;
import com.api.nble.wtop.RspStatusEntity;
import com.api.nble.wtop.RspSyncTime;
import com.api.nble.wtop.notify.IWatchReqResponse;
import com.api.nble.wtop.notify.ReqFromWatch;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.network.FromHttp;
import com.valdatec.watch.app.utils.SecurityUtils;
import com.valdatec.watch.app.utils.SharedPrefHelper;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ConcurrentLinkedQueue;

// 1. 维护请求队列。
// 2. 对回应发起请求和响应回应
public class BleBizManager implements ISrvCmd {
    private static final String TAG = BleBizManager.class.getSimpleName();
    private Context mContext;
    // 蓝牙连接管理
    private BleConnManager connManager;
    private Sender mSender;
    private NotifyReceiver notifyReceiver;
    private Handler mTimeHandler;
    /**
     * Device name used for every reconnect; starts as the stored id and changes with each connect
     * call.
     */
    private String devName;

    /**
     * First byte of every frame; NotifyReceiver rejects the start of a frame without it, and
     * addHeaderAndCmd writes it at offset 0.
     */
    private static final byte POKER_FIX_HEADER = (byte) 0xFB;

    /**
     * Protocol version byte written at offset 1 of frames built by addHeaderAndCmd.
     */
    private static final byte HEADER_CODE_VERSION = 0x01;

    /**
     * What of the reply-timeout message; it is posted after a frame that awaits a reply and
     * removed when the reply arrives or the task fails.
     */
    private static final int MSG_WAITING_NOTIFY = 1;

    /**
     * Reply timeout in milliseconds, so a watch that never answers frees the queue after 10
     * seconds.
     */
    private static final int TO_WAITING_NOTIFY = 10000;

    public BleBizManager(Context context) {
        this.mContext = context;
        init(context);
    }

    /**
     * Builds the helpers, loads the stored device name that sendReq uses to reconnect, and
     * registers this object so the onEventMainThread methods start receiving events.
     */
    private void init(Context context) {
        connManager = new BleConnManager(context);
        mSender = new Sender();
        notifyReceiver = new NotifyReceiver();

        devName = SharedPrefHelper.getDId();
        EventBus.getDefault().register(this);

        // Runs on the main looper, the same thread as the EventBus main-thread callbacks, so
        // timeouts and write or notify results are handled on one thread.
        mTimeHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_WAITING_NOTIFY:

                        // On timeout the pending task fails with code 0 if the link is down,
                        // otherwise with code 1; either way onException moves on to the next task.
                        if (getBleConnState() != EvConnState.STATE_CONNECTED) {
                            // 蓝牙连接异常
                            mSender.onException(0);
                        } else {
                            // 数据结束返回超时
                            Log.i(TAG, "\u6570\u636e\u56de\u5e94\u8d85\u65f6");
                            mSender.onException(1);

                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Stops event delivery, then releases the connection; queued tasks get no callback from this
     * method.
     */
    public void release() {
        EventBus.getDefault().unregister(this);
        connManager.release();
    }


    /**
     * Any BasePtoWEntity posted on EventBus is handled like a direct sendReq call, on the main
     * thread.
     */
    public void onEventMainThread(BasePtoWEntity task) {
        sendReq(task);
    }

    /**
     * Tasks here are always sent before any in the lower queue; sendReq puts only ReqInstallApp
     * tasks here.
     */
    private ConcurrentLinkedQueue<BasePtoWEntity> mHigherSendTaskQueue = new ConcurrentLinkedQueue<BasePtoWEntity>();
    private ConcurrentLinkedQueue<BasePtoWEntity> mLowerSendTaskQueue = new ConcurrentLinkedQueue<BasePtoWEntity>();

    /**
     * Returns null when both queues are empty, which ends the send chain in handleNextTask.
     */
    private synchronized BasePtoWEntity getNextTask() {
        Log.i(TAG, "getNextTask");
        // 高优先级队列先出
        return !mHigherSendTaskQueue.isEmpty() ? mHigherSendTaskQueue.poll()
                : mLowerSendTaskQueue.poll();
    }

    /**
     * True from the moment a task is taken until handleNextTask runs again; while set, sendReq
     * only enqueues and leaves starting to the send chain.
     */
    private boolean isWorking = false;

    /**
     * Called when a task finishes or fails, or when nothing is running: it drops the current task,
     * then starts the next one only if BLE is on and connected; otherwise tasks stay queued and
     * isWorking stays false.
     */
    private synchronized void handleNextTask() {
        mSender.resetData(null);
        isWorking = false;
        if (isBleEnable() && connManager.isConnected()) { // 蓝牙连接正常
            BasePtoWEntity mTask = null;
            if ((mTask = getNextTask()) != null) {
                Log.i(TAG, "handleNextTask");
                isWorking = true;
                mSender.resetData(mTask);
                // The first write is posted to the main looper, so it runs on the same thread as
                // the write results and never inside the nextSend or onException call that led
                // here.
                mTimeHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSender.nextSend();
                    }
                });
            }
        } else {
            Log.e(TAG, "handleNextTask \u84dd\u7259\u8fde\u63a5\u5f02\u5e38");
        }
    }


    /**
     * Sends the current time to the watch as soon as a link is up; it skips the queues and
     * replaces whatever task Sender held.
     */
    private synchronized void autoSyncTime() {
        BasePtoWEntity basePtoWEntity = new ReqSyncTime(System.currentTimeMillis(), new IResponse<RspSyncTime>() {
            @Override
            public void onResponse(RspSyncTime response) {
                // A reply with status 0 and user id -1, outside pairing mode, asks the user to
                // bind the stored device; confirming binds it, while the cancel button or
                // dismissing the dialog disconnects.
                if (!isIntPairedMode) {
                    if (response.getStatus() == 0
                            && response.getId_user() == -1) {
                        // 需要配对
                        Log.i(TAG, "\u5f39\u6846");
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.MDialog);
                        builder.setMessage(mContext.getString(R.string.msg_erweima_conn, SharedPrefHelper.getDId()));
                        builder.setPositiveButton(R.string.label_conn_2, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                bindDevie();
                            }
                        });
                        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                disConnect();
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                disConnect();
                            }
                        });
                        AlertDialog bleEnableDialog = builder.create();
                        // The window type is set before show() so the dialog can appear from
                        // mContext even when it is not an activity.
                        bleEnableDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        bleEnableDialog.show();
                    }
                }
            }

            @Override
            public void onException(int errorCode) {

            }
        });
        // 写到蓝牙设备
        isWorking = true;
        mSender.resetData(basePtoWEntity);
        // With no chunks pending after resetData, this nextSend goes straight to framing the
        // request's next pocker, or to handleNextTask if it has none.
        mSender.nextSend();
    }

    /**
     * Sends a bind request with the stored user id and name through BleHelper; its reply and
     * errors are ignored.
     */
    private void bindDevie() {
        BleHelper.getInstance().bindDevice(new ReqBindDevice(SharedPrefHelper.getUId(), SharedPrefHelper.getUName(), new IResponse<RspBindDevice>() {
            @Override
            public void onResponse(RspBindDevice response) {

            }

            @Override
            public void onException(int errorCode) {

            }
        }));
    }

    /**
     * Fails every queued task with code 0 before emptying both queues; the task already being sent
     * is not among them.
     */
    private synchronized void clearQueue() {
        for (BasePtoWEntity input : mHigherSendTaskQueue) {
            input.onException(0);
        }
        for (BasePtoWEntity input : mLowerSendTaskQueue) {
            input.onException(0);
        }
        mHigherSendTaskQueue.clear();
        mLowerSendTaskQueue.clear();

    }

    // 发送回应
    public void onEventMainThread(EvInnerWriteResult result) {
        // Each successful write lets the next chunk, frame or task go out, so the chunks of a
        // frame are paced by these results.
        if (result.isGattSuccess()) {
            mSender.nextSend();
        } else {
            Log.i(TAG, "BLE \u5199\u6570\u636e \u56de\u5e94 \u5931\u8d25");
            // A failed write fails the current task with code 3 and moves on to the next task.
            mSender.onException(3);
        }
    }


    // 数据回应
    public void onEventMainThread(EvInnerNotifyData result) {
        Log.i(TAG, "ble data notify");
        notifyReceiver.onDataNotify(result.getNotifyData());
    }

    /**
     * True while in pairing mode: sendReq then never reconnects, a new connection skips the time
     * sync, and a sync reply shows no bind dialog.
     */
    private boolean isIntPairedMode = false;

    // 连接回应
    public void onEventMainThread(EvInnerConnResult scanResult) {
        // On loss of the link, the task in flight fails with code 0 first, then every queued task
        // does.
        if (!scanResult.isConnected()) {
            mSender.onException(0);
            clearQueue();
        } else {
            Log.i(TAG, "\u81ea\u52a8\u540c\u6b65\u65f6\u95f4 isIntPairedMode=" + isIntPairedMode );
            if (!isIntPairedMode){
                // Each new connection outside pairing mode starts with a time sync, whose reply
                // decides whether to prompt for binding.
                autoSyncTime();
            }
        }
    }


    // 回应发送的指令
    class Sender {
        private byte[] bodyData;
        /**
         * The task being sent; null between tasks, and the only task whose reply onDataNotify
         * accepts.
         */
        BasePtoWEntity ptoWEntity;
        private BleSender bleSender = new BleSender();

        /**
         * Switching tasks also drops any unsent chunks and any pending reply wait.
         */
        private void resetData(BasePtoWEntity basePtoWEntity) {
            this.ptoWEntity = basePtoWEntity;
            bleSender.setBodyData(null);
        }

        /**
         * Each call takes one step: write the next chunk of the current frame; or, when the frame
         * is done and no reply is awaited, frame the task's next pocker; or, with none left, hand
         * over to handleNextTask. While a reply is awaited it does nothing.
         */
        void nextSend() {
            if (bleSender.hasNext) {
                Log.i(TAG, "==nextSend==\u63a5\u7740\u53d1\u9001\u5206\u5305==");
                if (bleSender.nextSend()) {
                    // Only after a frame's last chunk is written does a task that needs a reply
                    // start the 10-second wait; this check runs for every pocker of the task, not
                    // just its last.
                    if (!bleSender.hasNext && ptoWEntity.needResponse()) {
                        Log.i(TAG, "\u7b49\u5f85\u6570\u636e\u56de\u5e94");
                        bleSender.waitingRsp = true;
                        mTimeHandler.sendEmptyMessageDelayed(MSG_WAITING_NOTIFY, TO_WAITING_NOTIFY);
                    } else {
                        // Otherwise the next write result calls nextSend again, which writes the
                        // next chunk or frames the next pocker.
                        bleSender.waitingRsp = false;
                        if (!bleSender.hasNext) {
                            Log.i(TAG, "--\u4e0d\u7528\u7b49\u5f85RSP--");
                        }
                    }
                } else {
                    Log.e(TAG, "BLE\u5199\u6570\u636e\u5931\u8d25");
                    onException(3);
                }
            } else if (!bleSender.waitingRsp) {
                if (ptoWEntity != null
                        && ptoWEntity.hasNextPocker()) {
                    Log.i(TAG, "==nextSend==\u65b0\u7684\u5206\u5305==");
                    // Each pocker becomes its own frame via ProtocolUtils.addHeaderAndCmd, and the
                    // recursive call writes its first chunk at once.
                    bleSender.setBodyData(ProtocolUtils.addHeaderAndCmd(ptoWEntity.getReqCmd(), ptoWEntity.nextPocker()));
                    nextSend();
                } else {
                    BleBizManager.this.handleNextTask();
                }
            }
        }


        /**
         * Fails the current task and always advances to the next one, since the finally block runs
         * even if the task's callback throws.
         */
        void onException(int errorCode) {
            // the failed task's reply timeout must not fire later against the next task
            mTimeHandler.removeMessages(MSG_WAITING_NOTIFY);
            try {
                if (ptoWEntity != null) {
                    ptoWEntity.onException(errorCode);
                }
            } finally {
                BleBizManager.this.handleNextTask();
            }
        }

        /**
         * Accepts a decoded frame only if its command id equals the current task's reply command;
         * any other frame is dropped and the timeout keeps running.
         */
        void onDataNotify(byte[] data) {
            if (ptoWEntity != null
                    && ptoWEntity.getRspCmd() == ProtocolUtils.getCmdId(data)) {
                // 数据回应OK
                Log.i(TAG, "onDataNotify");
                mTimeHandler.removeMessages(MSG_WAITING_NOTIFY);
                try {
                    // The task gets the body without the 6-byte header; the finally block clears
                    // the wait and continues the chain even if onResponse throws.
                    ptoWEntity.onResponse(BleBizManager.this.removeDataHeadAndCmd(data));
                } finally {
                    bleSender.waitingRsp = false;
                    nextSend();
                }
            } else {
                // 数据命令不对，忽略
                Log.e(TAG, "\u4e0d\u662f\u5f53\u524d\u671f\u5f85\u7684 cmd id");
            }
        }
    }


    class BleSender {
        /**
         * Largest chunk per BLE write, the payload of one write at the default ATT MTU of 23
         * bytes.
         */
        static final int SIZE_MAX_META = 20;
        private byte[] bodyData;
        private int bodyLength = 0;
        private int curIndex = 0;
        private boolean hasNext = false;
        /**
         * Set after the last chunk of a frame whose task needs a reply; Sender.nextSend does
         * nothing until it is cleared.
         */
        private boolean waitingRsp = false;

        /**
         * Starts a new frame from chunk 0; null leaves nothing to send, which Sender uses to reset
         * between tasks.
         */
        public void setBodyData(byte[] bodyData) {
            this.hasNext = true;
            this.curIndex = 0;
            this.waitingRsp = false;
            this.bodyData = bodyData;
            if (bodyData == null) {
                this.hasNext = false;
                this.bodyLength = 0;
            } else {
                this.bodyLength = bodyData.length;
            }
        }


        /**
         * Writes one chunk and reports whether connManager accepted it; curIndex advances only on
         * acceptance. For a 45-byte frame the chunks are 20, 20 and 5 bytes: at index 2 leftSize
         * is 40 and 40 + 20 >= 45, so 5 bytes go out and hasNext turns false. A 40-byte frame ends
         * at index 1 with a full 20-byte chunk.
         */
        boolean nextSend() {
            boolean success = false;
            int outSize = SIZE_MAX_META;
            int leftSize = curIndex * SIZE_MAX_META;
            if (leftSize + SIZE_MAX_META >= bodyLength) {
                outSize = bodyLength - leftSize;
                hasNext = false;
            }
            Log.i(TAG, "\u53d1\u9001\u6570\u636e step=" + curIndex + "  size=" + outSize);
            byte[] data = new byte[outSize];
            System.arraycopy(bodyData, leftSize, data, 0, outSize);
            Log.i(TAG, "\u6570\u636e=" + SecurityUtils.printHexString(data));
            if (connManager.send(data)) {
                curIndex++;
                success = true;
            }
            return success;
        }
    }

    class NotifyReceiver {

        /**
         * Both the first notification of a frame and the frame's declared total length must be at
         * least the 6-byte header size.
         */
        private static final int MIN_POCKER_SIZE = 6;
        /**
         * True while a frame is partly assembled; later notifications are then appended with no
         * header check.
         */
        private boolean isWaitingNextPocker = false;
        int totalSize = 0;
        int curSize = 0;
        byte[] data;

        /**
         * Rebuilds one frame from one or more notifications: the first must start with the header
         * and sets the total length, and each is appended until that length is reached. A frame
         * declaring 30 bytes arriving as 20 then 10 completes on the second notification; if the
         * second carried 20, 40 > 30 drops the whole frame and the next notification must start a
         * new one.
         */
        void onDataNotify(byte[] dataNotify) {
            Log.i(TAG, "receiver onDataNotify isWaitingNextPocker=" + isWaitingNextPocker);
            if (!isWaitingNextPocker) {
                if (checkDataInvalidate(dataNotify)) {
                    // A length read as a negative short fails the check below, as does any value
                    // under 6.
                    totalSize = getDataLength(dataNotify);
                    if (totalSize >= MIN_POCKER_SIZE) {
                        // 申请内存
                        data = new byte[totalSize];
                        curSize = 0;
                        isWaitingNextPocker = true;
                    } else {
                        // 无效的数据,异常处理
                        isWaitingNextPocker = false;
                        curSize = 0;
                        data = null;
                        return;
                    }
                } else {
                    // 校验无效
                    isWaitingNextPocker = false;
                    curSize = 0;
                    data = null;
                    return;
                }
            }
            // The first notification is appended too, so the buffer holds the frame from its
            // header byte onward.
            if (curSize + dataNotify.length > totalSize) {
                Log.e(TAG, "\u534f\u8bae\u5305\u6570\u636e\u8fc7\u957f");
                curSize = 0;
                isWaitingNextPocker = false;
                data = null;
            } else {
                System.arraycopy(dataNotify, 0, data, curSize, dataNotify.length);
                curSize += dataNotify.length;
                if (curSize == totalSize) { // 完整的数据包
                    curSize = 0;
                    isWaitingNextPocker = false;
                    Log.i(TAG, " \u5b8c\u6574\u7684\u6570\u636e\u5305");
                    if (ProtocolUtils.NEED_ENCRYPT) {
                        // Decryption happens once, on the complete frame, before its command id is
                        // read.
                        ProtocolUtils.decode(data, 4);
                    }
                    Log.i(TAG, "\u89e3\u5bc6\u540e data=" + SecurityUtils.printHexString(data));
                    // 判断数据是主动的数据还是回应的数据
                    if (ProtocolUtils.getCmdId(data) == 161) {// 主动请求
                        Log.i(TAG, "\u662f\u624b\u8868\u7cfb\u7edf\u8bf7\u6c42");
                        ReqFromWatch reqFromWatch = new ReqFromWatch(removeDataHeadAndCmd(data));
                        rspSuccessToWatch();
                        handleReqFromWatch(reqFromWatch);
                    } else {// 发送回应
                        mSender.onDataNotify(data);
                    }
                }
            }
        }

        /**
         * The acknowledgement goes through sendReq, so it is queued behind earlier tasks and
         * checked against the link like any other request.
         */
        private void rspSuccessToWatch() {
            Log.i(TAG, "--\u54cd\u5e94\u624b\u8868\u8bf7\u6c42--");
            RspToWatchReq request = new RspToWatchReq((byte) 0);
            sendReq(request);
        }


        /**
         * Runs the watch's command with the context and the shared HTTP request queue; a non-null
         * result is sent back as a ReqPhoneNotify tagged with the request's app id, and a null
         * result sends nothing. The two branches build the same request and differ only in their
         * log text.
         */
        private void handleReqFromWatch(final ReqFromWatch fromWatch) {
            if (fromWatch.needTask()) {
                fromWatch.getNotifyCmd().action(mContext, new IWatchReqResponse() {
                    @Override
                    public void onResponse(NotifyToWatch notifyToWatch) {
                        // 通知手表
                        if (notifyToWatch != null) {
                            Log.i(TAG, "--\u6210\u529f\u975eGPS\u7684\u7cfb\u7edf\u5e94\u7528\u6570\u636e--");
                            ReqPhoneNotify request = new ReqPhoneNotify(notifyToWatch, fromWatch.getApp_id_value(), new IResponse<RspStatusEntity>() {
                                @Override
                                public void onResponse(RspStatusEntity response) {
                                    Log.i(TAG, "\u624b\u673a\u901a\u77e5\u54cd\u5e94 status=" + (int) response.getStatus());
                                }

                                @Override
                                public void onException(int errorCode) {
                                    Log.i(TAG, "\u624b\u673a\u901a\u77e5\u54cd\u5e94 error=" + errorCode);
                                }
                            });
                            sendReq(request); // 发送通知
                        }
                    }
                }, FromHttp.getInstance().getmRequestQueue());
            } else {
                fromWatch.getNotifyCmd().action(mContext, new IWatchReqResponse() {
                    @Override
                    public void onResponse(NotifyToWatch notifyToWatch) {
                        if (notifyToWatch != null) {
                            Log.i(TAG, "--\u6210\u529f\u83b7\u53d6\u5230GPS--");
                            ReqPhoneNotify request = new ReqPhoneNotify(notifyToWatch, fromWatch.getApp_id_value(), new IResponse<RspStatusEntity>() {
                                @Override
                                public void onResponse(RspStatusEntity response) {
                                    Log.i(TAG, "\u624b\u673a\u901a\u77e5\u54cd\u5e94 status=" + (int) response.getStatus());
                                }

                                @Override
                                public void onException(int errorCode) {
                                    Log.i(TAG, "\u624b\u673a\u901a\u77e5\u54cd\u5e94 error=" + errorCode);
                                }
                            });
                            sendReq(request); // 发送通知
                        }
                    }
                }, FromHttp.getInstance().getmRequestQueue());
            }
        }

        /**
         * Returns true only when the notification is at least 6 bytes long and begins with 0xFB.
         */
        private boolean checkDataInvalidate(byte[] header) {
            boolean success = false;
            if (header.length >= MIN_POCKER_SIZE) {
                if (header[0] == POKER_FIX_HEADER) {
                    success = true;
                }
            }
            return success;
        }

        /**
         * Total frame length, header included, read from bytes 2 and 3.
         */
        private short getDataLength(byte[] header) {
            return BytesUtils.readShort(header, 2);
        }
    }

    /**
     * Frame layout: 0xFB, version 0x01, a short total length counting the 6-byte header, the short
     * command id, then the body; a 10-byte body gives a 16-byte frame with 16 in its length field.
     * When NEED_ENCRYPT is set the frame is encoded in place before it is returned.
     */
    private byte[] addHeaderAndCmd(short cmdId, byte[] orignalData) {
        // 总字节数
        byte[] data = new byte[orignalData.length + 6];
        data[0] = POKER_FIX_HEADER;
        data[1] = HEADER_CODE_VERSION;
        BytesUtils.writeShort(data, 2, (short) (data.length));
        BytesUtils.writeShort(data, 4, cmdId);
        System.arraycopy(orignalData, 0, data, 6, data.length - 6);
        Log.i(TAG, "\u52a0\u5bc6\u524d data=" + SecurityUtils.printHexString(data));
        if (ProtocolUtils.NEED_ENCRYPT) {
            ProtocolUtils.encode(data, 4);
        }
        Log.i(TAG, "\u52a0\u5bc6\u540e data=" + SecurityUtils.printHexString(data));
        return data;
    }

    /**
     * Drops the 6-byte header; callers pass complete frames, which NotifyReceiver ensures are at
     * least 6 bytes long.
     */
    private byte[] removeDataHeadAndCmd(byte[] pockerData) {
        byte[] data = new byte[pockerData.length - 6];
        System.arraycopy(pockerData, 6, data, 0, data.length);
        return data;
    }

    @Override
    public boolean sendReq(BasePtoWEntity pointEntity) {
        boolean isNormal = false;
        Log.i(TAG, "\u7528\u6237\u547d\u4ee4\u54cd\u5e94");
        if (!connManager.isBleEnable()) {
            pointEntity.onException(6);
        } else {
            if (connManager.isConnected()) {
                Log.i(TAG, "\u6dfb\u52a0\u52a8\u4f5c\u5230\u961f\u5217");
                if (pointEntity instanceof ReqInstallApp) {
                    mHigherSendTaskQueue.add(pointEntity);
                } else {
                    mLowerSendTaskQueue.add(pointEntity);
                }
                // 如果当前任务队列没有任务，则启动处理
                Log.i(TAG, "isWorking=" + isWorking);
                // When a task is already running the new one waits; the chain started by
                // handleNextTask picks it up once the current task ends.
                if (!isWorking) {
                    // 开始处理数据, 并告诉上层，自己处理该数据了
                    handleNextTask();
                }
                isNormal = true;

            } else {
                if (isIntPairedMode) {
                    // 配对模式中，用户命令响应不主动连接
                    Log.e(TAG, "\u914d\u5bf9\u6a21\u5f0f\u4e2d\uff0c\u7528\u6237\u547d\u4ee4\u54cd\u5e94\u4e0d\u4e3b\u52a8\u8fde\u63a5");
                } else {
                    if (TextUtils.isEmpty(devName)) {
                        Log.e(TAG, "conn \u5e7f\u64ad\u540d\u4e3a\u7a7a");
                        pointEntity.onException(7);
                    } else {
                        // 先连接
                        if (connect(devName, true)) {
                            isNormal = true;
                            pointEntity.onException(5);
                        } else {
                            pointEntity.onException(0);
                        }
                    }
                }
            }
        }
        return isNormal;
    }

    @Override
    public boolean connect(String devName, boolean autoConnect) {
        Log.i(TAG, "connect autoConn=" + autoConnect);
        this.devName = devName;
        if (TextUtils.isEmpty(this.devName)) {
            // 不知道设备的
            this.devName = SharedPrefHelper.getDId();
        }
        return connManager.connect(this.devName, autoConnect);
    }

    @Override
    public void disConnect() {
        connManager.disConnect();
    }

    @Override
    public boolean startLeScan(String targetDevice,
                               IScanListener iScanResponse) {
        return connManager.startLeScan(targetDevice, iScanResponse);
    }

    @Override
    public boolean isBleEnable() {
        return connManager.isBleEnable();
    }

    @Override
    public int getBleConnState() {
        return connManager.getBleConnState();
    }


    @Override
    public void changeConnMode(boolean isInConfigurationMode) {
        isIntPairedMode = isInConfigurationMode;
        if (isIntPairedMode) {
            disConnect();
        } else {
            connect(devName, true);
        }
    }
}
