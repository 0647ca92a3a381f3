/*
 * Drives request and response traffic to a Bluetooth LE watch. Callers hand in request entities,
 * and the inner BizQueueManager splits each into packets, orders them in a priority queue and
 * sends them one at a time through BleTransfer. Replies come back through the transfer listener,
 * which decrypts them and routes watch-initiated requests, keep-alives and answers for the pending
 * entity. The isWorking flag and the last sent command id are shared between the outer and inner
 * class. Two timers, a per-packet ACK timeout and a reply wait, fail the current entity when they
 * fire. Connection events from EventBus restart the queue and trigger time sync on connect, and
 * fail pending work on disconnect.
 */
package com.api.nble.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.LongSparseArray;

import com.api.nble.event.EventAutoSyncTime;
import com.api.nble.event.EventBleConnStateChange;
import com.api.nble.helper.ISrvCmd;
import com.api.nble.ptow.BasePtoWEntity;
import com.api.nble.ptow.ReqBindDevice;
import com.api.nble.ptow.ReqPhoneNotify;
import com.api.nble.ptow.ReqSyncTime;
import com.api.nble.ptow.RspKeepAlive;
import com.api.nble.ptow.notify.NotifyToWatch;
import com.api.nble.service.transfer.BleControl;
import com.api.nble.service.transfer.BleTransfer;
import com.api.nble.service.transfer.EventPocketACK;
import com.api.nble.service.transfer.ITransferListener;
import com.api.nble.util.BtLogger;
import com.api.nble.util.ProtocolUtils;
import com.api.nble.wtop.RspBindDevice;
import com.api.nble.wtop.RspStatusEntity;
import com.api.nble.wtop.RspSyncTime;
import com.api.nble.wtop.notify.IWatchReqResponse;
import com.api.nble.wtop.notify.ReqFromWatch;
import com.valdatec.watch.app.network.FromHttp;
import com.valdatec.watch.app.utils.SecurityUtils;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.valdatec.watch.app.utils.WebSysncUtil;

import de.greenrobot.event.EventBus;

import java.util.PriorityQueue;

public class BizManager implements ISrvCmd {
    private static final String TAG = BizManager.class.getSimpleName();
    private boolean needAutoConnect = true;
    private Context mContext;
    private boolean isIntPairedMode = false;//是否是配对模式
    private BleConnManager mBleConnManager;
    private BleTransfer mBleTransfer;
    private BizQueueManager mBizQueueManager;

    /**
     * Receives the transfer layer's callbacks; each one hands off to the queue manager, so every
     * BleTransfer outcome lands in the queue's state machine.
     */
    private ITransferListener iTransferListener = new ITransferListener() {
        /**
         * 包发送错误处
         */
        @Override
        public void onException(int error_code) {
            // Transfer error codes are shifted by 100 before reaching the queue, e.g. error 3
            // becomes 103; onException only logs the code, so the shift shows only in logs.
            mBizQueueManager.onException(error_code + 100);
        }

        /**
         * 包发送成功处
         */
        @Override
        public void onTransferSuccess() {
            mBizQueueManager.onDataTransferSuccess();
        }

        /**
         * 收到业务包 回应包 处
         */
        @Override
        public void onDataRsp(byte[] data) {
            if (data == null)
                return;
            BtLogger.i(TAG, "****onDataRsp: 加密data=" +SecurityUtils.printHexString(data));

            // Decoding rewrites the buffer in place from offset 4, so the first four bytes stay as
            // received and every later read sees plain bytes.
            if (ProtocolUtils.NEED_ENCRYPT) {
                ProtocolUtils.decode(data, 4);
            }
            BtLogger.i(TAG, "****onDataRsp: 解密data=" +SecurityUtils.printHexString(data));

            short cmdId = ProtocolUtils.getCmdId(data);
            // Watch-initiated requests and keep-alives are handled here and never reach
            // onDataNotify, so neither can be taken for the reply the current entity waits on.
            if (cmdId == CmdContant.USER_CMD_WATCH_REQUEST) {
                BtLogger.i(TAG, "****是手表系统请求 onDataRsp: 是 USER_CMD_WATCH_REQUEST");
                ReqFromWatch reqEntity = new ReqFromWatch(ProtocolUtils.removeDataHeadAndCmd(data));
                rspSuccessToWatch();
                handleReqFromWatch(reqEntity);
                return;
            } else if (cmdId == CmdContant.SYS_CMD_KEEP_ALIVE) {
                BtLogger.i(TAG, "****SYS_CMD_KEEP_ALIVE onDataRsp: 是 SYS_CMD_KEEP_ALIVE");
                // The keep-alive answer goes through sendReq like any request, so it waits behind
                // the packet in flight.
                sendReq(new RspKeepAlive());
                return;

            } else {
                BtLogger.i(TAG, "onDataRsp: 是 onDataNotify ");
                // Anything else is treated as a reply for the current entity.
                mBizQueueManager.onDataNotify(data);
            }
        }
    };

    public BizManager(Context context) {
        mContext = context;
        // The one object returned by getInstance is handed to both the connection manager and the
        // transfer.
        BleControl mBleControl = BleControl.getInstance(context);
        mBleConnManager = new BleConnManager(context, mBleControl);
        mBleTransfer = new BleTransfer(mBleControl, iTransferListener);

        mBizQueueManager = new BizQueueManager();
        // Reply-wait timer on the main looper: when a reply does not arrive within TIME_OUT after
        // delivery, it fails the current entity through onException.
        mTimeHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_WAITING_DATA_NOTIFY) {
                    BtLogger.i(TAG, "handleMessage: 等待业务应答超时" + msg.obj);
                    mBizQueueManager.onException(IResponse.EXP_WAIT_DATA_TIMEOUT);
                }
            }
        };
        // Registration lets the onEvent methods below receive BasePtoWEntity and connection-state
        // events; release undoes it.
        EventBus.getDefault().register(this);
    }

   /**
    * Decimal command id of the last packet sent, as a string, written by handleNextTask and read
    * by the timer decisions and logs; "22" and "23" switch off the per-packet timeout.
    */
   String cmd;

    /**
     * mapPtoWEntity holds each live entity by key, and dataPriorityQueue holds its queued packets;
     * the next packet of an entity is queued only after the previous one is answered.
     */
    public class BizQueueManager {
        /**
         * Capacity 3 is only initial; the order is whatever PriorityData's comparison defines.
         */
        private PriorityQueue<PriorityData> dataPriorityQueue = new PriorityQueue<>(3);
        private LongSparseArray<BasePtoWEntity> mapPtoWEntity = new LongSparseArray<>(3);

       /**
        * new Handler() binds to the looper of the thread that builds the BizManager, so that
        * thread must have one; the per-packet ACK timeout runs there.
        */
       Handler handler = new Handler();
       /**
        * Fires SINGLE_TIME_OUT after a packet is sent unless an ACK, a matching reply or
        * onException cancels it; besides failing the entity it terminates the connection.
        */
       Runnable runnable = new Runnable() {
            @Override
            public void run() {
                onException(IResponse.EXP_QUEUE_TIMEOUT);
                BleControl.getInstance(mContext).terminateConnection();
                BtLogger.i(TAG, "IResponse.EXP_QUEUE_TIMEOUT"+cmd);
            }
        };


        private long curBizKey = 0;

        /**
         * Registered so onEvent(EventPocketACK) receives transfer-level ACKs.
         */
        private BizQueueManager() {
            EventBus.getDefault().register(this);
        }

        private void release() {
            EventBus.getDefault().unregister(this);
        }

        /**
         * 加入业务队列，未连接时先发起连接
         */
        synchronized boolean add(BasePtoWEntity data) {
            BtLogger.e(TAG, "ptoWEntity=" + data.toString());
            // Not connected: paired mode refuses the request with false and no callback; otherwise
            // a connect is started and a normal-priority request is still queued to go out once
            // connected.
            if (!mBleConnManager.isBleConnected()) {
                if (isIntPairedMode) {
                    BtLogger.e(TAG, "配对模式中，用户命令响应不主动连接");
                    return false;
                }else {
                    BtLogger.i(TAG, "mBleConnManager.connect deviceAddress:" + deviceAddress);
                    // Falls back to the stored device id only when no address was ever set; after
                    // disConnect the address is an empty string, not null, so no fallback happens.
                    if (deviceAddress == null) {
                        deviceAddress = SharedPrefHelper.getDId();
                    }
                    mBleConnManager.connect(deviceAddress, true);
                    // Requests that are not normal priority fail at once with
                    // EXP_INVALID_CONNETION instead of waiting for the connect.
                    if (!data.isNormalDataPriority()) {
                        data.onException(IResponse.EXP_INVALID_CONNETION);
                        return false;
                    }
                }
            }
            // Caps the backlog: once the map holds 21 or more entities, the head packet and its
            // entity are dropped before the new one is added.
            if (mapPtoWEntity.size() > 20) {
                PriorityData removedData = dataPriorityQueue.poll();
                BtLogger.i(TAG, "队列 poll 数据 移除 " + removedData);
                if(removedData!=null) {
                    mapPtoWEntity.remove(removedData.getKey());
                }
            }
            //当前业务为23号命令时，只接受同类命令
            BasePtoWEntity ptoWEntity1 = mapPtoWEntity.get(curBizKey);
            // Only the current entity is checked, so the gate opens as soon as the install entity
            // leaves the map; a refused request gets false and no callback.
            if (ptoWEntity1 != null && ptoWEntity1.getReqCmd() == CmdContant.SYS_CMD_INSTALL_APP) {
                if (data.getReqCmd() != CmdContant.SYS_CMD_INSTALL_APP) {
                    return false;
                }
            }

            // The key is a millisecond timestamp, moved past keys still in use so that a second
            // add in the same millisecond does not replace the first entity.
            long key = System.currentTimeMillis();
            while (mapPtoWEntity.get(key) != null) {
                key++;
            }
            mapPtoWEntity.put(key, data);
            BtLogger.e(TAG, "添加map队列 -> key " + key + " --> ptoWEntity " + data);
            // Queues the entity's first packet, or drops the entity at once if it has none.
            pushDataOrRemoveMap(key);
            BtLogger.i(TAG, "--队列大小==" + mapPtoWEntity.size());
            // Sends right away if the link is idle; otherwise the packet waits for the one in
            // flight to finish.
            handleNextTask();
            return true;
        }

        private void printPriorityQueue() {
        }

        /**
         * Queues the entity's next packet under the same key, wrapped with header and request
         * command, or removes the entity when no packets remain; after a matched reply this is how
         * a multi-packet entity advances or ends.
         */
        private void pushDataOrRemoveMap(long key) {
            BasePtoWEntity ptoWEntity = mapPtoWEntity.get(key);
            if (ptoWEntity == null)
                return;
            if (ptoWEntity.hasNextPocker()) {
                PriorityData data = new PriorityData(key, ptoWEntity.getPriority(), ProtocolUtils.addHeaderAndCmd(ptoWEntity.getReqCmd(), ptoWEntity.nextPocker()), ptoWEntity.needResponse());
                dataPriorityQueue.add(data);
                BtLogger.e(TAG, "添加PriorityQueue队列 cmd -> " + ptoWEntity.getReqCmd() + "  data " + data);
            } else {
                mapPtoWEntity.remove(key);
                BtLogger.e(TAG, "移除map队列 -> key " + key);
            }
        }

        /**
         * Sends at most one packet per call; isWorking blocks overlap and is cleared only in
         * onDataTransferSuccess, onDataNotify or onException, and all three but onDataNotify's
         * early return call back in here.
         */
        private synchronized void handleNextTask() {
            BtLogger.i(TAG, "===handleNextTask===isWorking = " + isWorking);
            printPriorityQueue();
            //如果在执行任务，返回　等待下一次
            if (isWorking) {
                BtLogger.e(TAG, "handleNextTask go out");
                return;
            }
            BtLogger.i(TAG, "handleNextTask: connState=" + mBleConnManager.getBleConnState());
            if (mBleConnManager.isBleConnected()) {
                // An empty queue clears the whole map, dropping every entity that has no queued
                // packet.
                PriorityData data = dataPriorityQueue.poll();
                if (data == null) {
                    mapPtoWEntity.clear();
                }
                BtLogger.e(TAG, "队列 poll 数据 " + data);
                if (data == null) {
                    BtLogger.i(TAG, "--handleNextTask DATA队列为空");
                } else {
                    // curBizKey is set before the age check so that onException, reached from
                    // here, fails this packet's entity.
                    curBizKey = data.getKey();
                    // A packet older than TIME_OUT_DATA_IN_QUEUE by its action time is failed
                    // instead of sent; onException then recurses into handleNextTask for the next
                    // packet.
                    if (System.currentTimeMillis() - data.getActionTime() > TIME_OUT_DATA_IN_QUEUE) {
                        BtLogger.i(TAG, "--handleNextTask 在队列中超时");
                        onException(IResponse.EXP_QUEUE_TIMEOUT);
                    } else {
                        BtLogger.i(TAG, "handleNextTask-正在处理业务" + isWorking);
                        isWorking = true;//正在处理业务 发送数据前的标注
                        mBleTransfer.send(data.getData());
                        // The command id is read from a decoded copy so the in-place decode leaves
                        // the queued bytes untouched.
                        byte[] src = data.getData();
                        byte[] dest = new byte[src.length];
                        System.arraycopy(src, 0, dest, 0, src.length);
                        ProtocolUtils.decode(dest, 4);

                        cmd = ProtocolUtils.getCmdId(dest)+"";
                        // Commands 22 and 23 get no per-packet timeout; any other command must be
                        // ACKed, answered or failed within SINGLE_TIME_OUT (5 s).
                        if(!"23".equals(cmd)&&!"22".equals(cmd)) {
                            BtLogger.i(TAG, "test=============加入超时==========" + cmd);
                            handler.postDelayed(runnable, SINGLE_TIME_OUT);
                            BtLogger.i(TAG, "=============sendstart==========");
                        }
                    }
                }
            } else {
                BtLogger.e(TAG, "handleNextTask 蓝牙连接异常");
            }
            BtLogger.e(TAG, "handleNextTask go out");
        }

        /**
         * 300 000 ms, five minutes, compared with the packet's action time.
         */
        private final static int TIME_OUT_DATA_IN_QUEUE = 300 * 1000;

        /**
         * A transfer-level ACK stops the per-packet timeout, except while the last command is 23.
         */
        public void onEvent(EventPocketACK pocketACK){
            BtLogger.i(TAG, "test pocketACK = " + pocketACK.getCode());
            if (!"23".equals(cmd)) {
                BtLogger.i(TAG, "onEvent --> 移除超时"+cmd);
                handler.removeCallbacks(runnable);
            }
        }

        /**
         * 业务数据发送成功：需要应答时加入等待超时，否则处理下一个任务
         */
        synchronized void onDataTransferSuccess() {
            BtLogger.i(TAG, "onDataTransferSuccess: 业务数据发送成功 检查是否需要等待数据回应");
            BasePtoWEntity ptoWEntity = mapPtoWEntity.get(curBizKey);
            // Uninstall commands are treated as needing no reply even when the entity asks for
            // one.
            if (ptoWEntity != null && ptoWEntity.needResponse() && ptoWEntity.getReqCmd()!=CmdContant.SYS_CMD_UNINSTALL_APP) {
                BtLogger.i(TAG, "onDataTransferSuccess: 等待业务数据回应");
                Message message = Message.obtain();
                message.what = MSG_WAITING_DATA_NOTIFY;
                message.obj = cmd;

                // isWorking stays true meanwhile, so nothing else is sent until the reply or this
                // timeout; the message carries the command id only for the timeout log.
                mTimeHandler.sendMessageDelayed(message, TIME_OUT);
                BtLogger.i(TAG, "加入mTimeHandler超时 " + message);
            } else {
                BtLogger.i(TAG, "onDataTransferSuccess:不需要等业务数据回应");
                isWorking = false;
                // The entity leaves the map once its packet is delivered, so for an entity needing
                // no reply no further packet is queued from here.
                mapPtoWEntity.remove(curBizKey);
                handleNextTask();
            }
        }

        /**
         * 断开连接时，移除队首非普通优先级的请求并通知异常
         */
        synchronized void clearQueueWhenDisConnected() {
            PriorityData data;
            // Walks from the head, failing entities that are not normal priority, and stops at the
            // first normal-priority head or a head without an entity; everything behind that point
            // stays queued whatever its priority.
            while (true) {
                data = dataPriorityQueue.peek();
                if (data == null) {
                    break;
                } else {
                    BasePtoWEntity ptoWEntity = mapPtoWEntity.get(data.getKey());
                    if (ptoWEntity != null) {
                        if (!ptoWEntity.isNormalDataPriority()) {
                            ptoWEntity.onException(IResponse.EXP_INVALID_CONNETION);
                            mapPtoWEntity.remove(data.getKey());
                            dataPriorityQueue.remove(data);
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        /**
         * The finally block runs even after the early return. So isWorking is always cleared, the
         * current key is always removed, and the next task is always started, even when no entity
         * is found. Both timers of the failed packet are cancelled first, so neither fires later
         * against the next entity.
         */
        private synchronized void onException(int expCode) {
            BtLogger.i(TAG, "queueManager--onException errorCode=" + expCode);
            handler.removeCallbacks(runnable);
            mTimeHandler.removeMessages(MSG_WAITING_DATA_NOTIFY);
            try {
                BasePtoWEntity ptoWEntity = mapPtoWEntity.get(curBizKey);
                if (ptoWEntity == null) {
                    return;
                } else {
                    // Either branch reports EXP_TRANSFER_SEND, so entities never see expCode
                    // itself.
                    if (!ptoWEntity.isNormalDataPriority()) {
                        ptoWEntity.onException(IResponse.EXP_TRANSFER_SEND);
                    } else {
                        ptoWEntity.onException(IResponse.EXP_TRANSFER_SEND);
                    }
                }
            } finally {
                isWorking = false;
                BtLogger.i(TAG, "===handleNextTask isWorking2 === = " + isWorking);
                mapPtoWEntity.remove(curBizKey);
                handleNextTask();
            }
        }

        private void printMap() {
            BtLogger.e(TAG, " --------printMap------------");
            for (int i = 0; i < mapPtoWEntity.size(); i++) {
                long key = mapPtoWEntity.keyAt(i);
                BasePtoWEntity ptoWEntity = mapPtoWEntity.get(key);

                BtLogger.e(TAG, " key=" + key + "  value= " + ptoWEntity);
            }
        }

        /**
         * Matches the reply only against the current entity's expected reply command, so a late
         * reply for an earlier entity is not a match.
         */
        private synchronized void onDataNotify(byte[] data) {
            BtLogger.i(TAG, "===enter onDataNotify === = " + SecurityUtils.printHexString(data));
            this.printMap();
            BasePtoWEntity ptoWEntity = mapPtoWEntity.get(curBizKey);
            BtLogger.e(TAG, "从Map取key=" + curBizKey + "  value= " + ptoWEntity);
            // A mismatched FETCH_APP_PARAM_ACK, or any mismatch while the entity expects command
            // 23, clears isWorking and returns without cancelling timers or sending; progress then
            // comes from a later reply, a new add or a timer.
            if (ptoWEntity != null&&ptoWEntity.getRspCmd()!=ProtocolUtils.getCmdId(data)
                    &&(ProtocolUtils.getCmdId(data)==CmdContant.SYS_CMD_FETCH_APP_PARAM_ACK||ptoWEntity.getRspCmd()==23)) {
                isWorking = false;
                BtLogger.e(TAG, "===handleNextTask isWorking3 === = " + isWorking);
                return;
            }
            try {
                BtLogger.e(TAG, "当前期待的 cmd id " + (ptoWEntity == null ? "ptoWEntity==null" : ptoWEntity.getRspCmd()) + "  接受到的cmd " + ProtocolUtils.getCmdId(data));
                if (ptoWEntity != null && ptoWEntity.getRspCmd() == ProtocolUtils.getCmdId(data)) {
                    BtLogger.e(TAG, "--业务数据返回了-- 移除超时"+cmd);
                    // While the last command is 23 the per-packet runnable was not posted, so
                    // there is nothing to cancel.
                    if(!"23".equals(cmd))
                        handler.removeCallbacks(runnable);
                    mTimeHandler.removeMessages(MSG_WAITING_DATA_NOTIFY);
                    BtLogger.i(TAG, "移除mTimeHandler超时 ");
                    // The entity gets the payload without header and command before its next
                    // packet is queued.
                    mapPtoWEntity.get(curBizKey).onResponse(ProtocolUtils.removeDataHeadAndCmd(data));
                    pushDataOrRemoveMap(curBizKey);
                } else {
                    BtLogger.e(TAG, "不是当前期待的 cmd id");
                    //期待的应答为73号命令时，重新加入队列
                    if (ptoWEntity != null && ptoWEntity.getRspCmd() == CmdContant.SYS_CMD_INSTALL_APP_ACK) {
                        BtLogger.e(TAG, "再次添加到队列 " + ptoWEntity.getRspCmd());
                        // For an install-app ACK wait, a mismatched reply still moves the entity
                        // to its next packet without passing the reply to it.
                        pushDataOrRemoveMap(curBizKey);
                        BtLogger.d(TAG, "不是当前期待的 cmd id");
                    }
                }
            } catch (Exception e) {
                // Exceptions from the entity's callback are logged and swallowed, and the finally
                // block still advances the queue.
                BtLogger.i(TAG, "===onDataNotify Exception === = " + e.toString());
            } finally {
                // Runs after a match, a mismatch and an exception alike.
                isWorking = false;
                BtLogger.i(TAG, "===handleNextTask isWorking4 === = " + isWorking);
                handleNextTask();
            }
            BtLogger.i(TAG, "onDataNotify go out");
        }
    }

    /**
     * Shared by outer and inner class; true from the moment a packet is sent until its outcome is
     * handled.
     */
    private boolean isWorking = false;
    /**
     * Reply wait after a packet is delivered, in ms (8 s).
     */
    private static final int TIME_OUT = 8000;
    /**
     * Per-packet ACK timeout in ms (5 s).
     */
    private static final int SINGLE_TIME_OUT = 5000;

    private static final int MSG_WAITING_DATA_NOTIFY = 1;

    private static String rspmsg = "";
    /**
     * Assigned in the constructor right after the queue manager is built, before any packet can be
     * sent.
     */
    private Handler mTimeHandler;

    @Override
    public void connect(String deiviceAddress, boolean fromSearch) {
        BtLogger.i(TAG, "=======================connect==deivceAdrress=" + deiviceAddress);
        // Kept so that add can reconnect to this device when a request arrives while disconnected.
        this.deviceAddress = deiviceAddress;
        needAutoConnect = fromSearch;
        mBleConnManager.connect(deviceAddress, fromSearch);
    }

    /**
     * Null until connect is called, in which case add reads the stored device id.
     */
    private String deviceAddress;

    @Override
    public void disConnect() {
        // add then passes the empty string to connect instead of the old address.
        deviceAddress = "";
        mBleConnManager.disConnect();
    }


    /**
     * Any BasePtoWEntity posted on the default EventBus is queued like a direct sendReq call.
     */
    public void onEvent(BasePtoWEntity basePtoWEntity) {
        sendReq(basePtoWEntity);
    }

    /**
     * 向业务队列发送新的业务请求
     */
    @Override
    public boolean sendReq(BasePtoWEntity bizEntity) {
        BtLogger.i(TAG, "sendReq:用户命令响应");
        // Returns false when the queue refuses: paired mode while disconnected, a non-normal
        // priority while disconnected, or a different command while an install is current.
        return mBizQueueManager.add(bizEntity);
    }

    private static long lastsendtime = 0;

    @Override
    public int getBleConnState() {
        return mBleConnManager.getBleConnState();
    }

    @Override
    public void changeConnMode(boolean isIntPairedMode) {
        // Paired mode stops add from auto-connecting and skips or ignores the time sync that
        // normally follows a connection.
        this.isIntPairedMode = isIntPairedMode;
    }

    @Override
    public void connectWithMacAddress(String mac, boolean isDiscoverable) {
        mBleConnManager.connectWithMacAddress(mac, isDiscoverable);
    }

    /**
     * Unregisters both EventBus subscribers and releases the transfer and connection manager.
     */
    public void release() {
        EventBus.getDefault().unregister(this);
        mBleTransfer.release();
        mBleConnManager.release();
        mBizQueueManager.release();
    }

    public void onEvent(EventBleConnStateChange event) {
        BtLogger.d(TAG, "EventBleConnStateChange " + event);
        // The time sync is queued before handleNextTask runs, so it goes out in priority order
        // with requests queued while disconnected.
        if (EventBleConnStateChange.isRealyConnected(event.getConnState())) {
            if (!isIntPairedMode) {
                // 连接后自动同步时间
                autoSyncTime();
                WebSysncUtil.onBleConnect(mContext);
            }
            mBizQueueManager.handleNextTask();
        } else if (EventBleConnStateChange.isDisconnected(event.getConnState())) {
            mBleTransfer.setIsBleConnected(false);
            WebSysncUtil.onBleDisconnect(mContext);
            // The current entity is failed first; its handleNextTask finds the link down and sends
            // nothing, then non-normal requests at the queue head are failed.
            mBizQueueManager.onException(IResponse.EXP_INVALID_CONNETION);
            mBizQueueManager.clearQueueWhenDisConnected();
        }
    }

    @Override
    public boolean isBleEnable() {
        return mBleConnManager.isBleEnable();
    }

    /**
     * Queues a ReqSyncTime with the phone's current time and retries until the watch accepts it,
     * then binds when the watch reports no user.
     */
    private synchronized void autoSyncTime() {
        BtLogger.i(TAG, "autoSyncTime: 自动同步时间");
        ReqSyncTime mReqSyncTime = new ReqSyncTime(System.currentTimeMillis(), new IResponse<RspSyncTime>() {
            @Override
            public void onResponse(RspSyncTime entity) {
                if (isIntPairedMode)
                    return;
                // A nonzero status resends at once; an exception resends only while the link is
                // really connected, which ends the loop on disconnect.
                if (entity.getStatus() == 0) {
                    EventBus.getDefault().post(new EventAutoSyncTime());
                    // An id_user of -1 in a successful sync reply starts binding with the stored
                    // user id and name.
                    if (entity.getId_user() == -1) {
                        bindDevie();
                    }
                } else {
                    BtLogger.i(TAG, "autoSyncTime onResponse status=" + entity.getStatus());
                    autoSyncTime();
                }
            }

            @Override
            public void onException(int exception_status) {
                BtLogger.i(TAG, "autoSyncTime onException");
                if (EventBleConnStateChange.isRealyConnected(BleControl.getInstance(mContext).getConnectionState())) {
                    autoSyncTime();
                }
            }
        });
        sendReq(mReqSyncTime);
    }

    /**
     * Resends on any nonzero status or exception, with no connection check and no retry count, so
     * each failure queues another request.
     */
    private void bindDevie() {
        BtLogger.i(TAG, "--bindDevie--");
        ReqBindDevice bindDevice = new ReqBindDevice(SharedPrefHelper.getUId(), SharedPrefHelper.getUName(), new IResponse<RspBindDevice>() {
            @Override
            public void onResponse(RspBindDevice entity) {
                if (entity.getStatus() == 0)
                    return;
                BtLogger.e(TAG, "bindDevie onResponse:status=" + entity.getStatus());
                bindDevie();
            }

            @Override
            public void onException(int exception_status) {
                BtLogger.e(TAG, "bindDevie onException");
                bindDevie();
            }
        });
        sendReq(bindDevice);
    }

    private void rspSuccessToWatch() {
        BtLogger.i(TAG, "****>响应手表请求");
    }

    /**
     * Runs the notify command's action with the context and the shared HTTP request queue;
     * whenever it yields data, that data goes back to the watch as a ReqPhoneNotify tagged with
     * the request's app id, and the watch's status is only logged. The two branches differ only in
     * log text.
     */
    private void handleReqFromWatch(ReqFromWatch reqEntity) {
        if (reqEntity.needTask()) {
            reqEntity.getNotifyCmd().action(mContext, new IWatchReqResponse() {
                @Override
                public void onResponse(NotifyToWatch data) {
                    if (data != null) {
                        BtLogger.i(TAG, "====成功获取非GPS的系统应用数据--");
                        ReqPhoneNotify reqModifyData = new ReqPhoneNotify(data, reqEntity.getApp_id_value(), new IResponse<RspStatusEntity>() {
                            @Override
                            public void onResponse(RspStatusEntity entity) {
                                BtLogger.i(TAG, "手机通知响应 status=" + entity.getStatus());
                            }

                            @Override
                            public void onException(int exception_status) {
                                BtLogger.i(TAG, "手机通知响应 error=" + exception_status);
                            }
                        });
                        sendReq(reqModifyData);
                    }
                }
            }, FromHttp.getInstance().getmRequestQueue());
        } else {
            reqEntity.getNotifyCmd().action(mContext, new IWatchReqResponse() {
                @Override
                public void onResponse(NotifyToWatch data) {
                    if (data != null) {
                        BtLogger.i(TAG, "--成功获取到GPS--");
                        ReqPhoneNotify reqModifyData = new ReqPhoneNotify(data, reqEntity.getApp_id_value(), new IResponse<RspStatusEntity>() {
                            @Override
                            public void onResponse(RspStatusEntity entity) {
                                BtLogger.i(TAG, "手机通知响应 status=" + entity.getStatus());
                            }

                            @Override
                            public void onException(int exception_status) {
                                BtLogger.i(TAG, "手机通知响应 error=" + exception_status);
                            }
                        });
                        sendReq(reqModifyData);
                    }
                }
            }, FromHttp.getInstance().getmRequestQueue());
        }
    }
}
