/*
 * Base for every phone-to-watch message. It holds the request command, the command expected back,
 * an optional callback and a flag saying whether packets remain. A sender draws packets with
 * nextPocker while hasNextPocker is true, and subclasses build each payload in getNextPocker. A
 * reply goes to onResponse, which builds a RspStatusEntity subclass by reflection for the
 * callback; a send failure goes to onException, and both clear the flag. getPriority returns 6
 * unless overridden, and isNormalDataPriority counts 5 and above as normal.
 */
package com.api.nble.ptow;

import com.api.nble.service.IResponse;
import com.api.nble.wtop.RspStatusEntity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class BasePtoWEntity {

    /**
     * Uses the runtime class, so each subclass logs under its own simple name.
     */
    protected final String TAG = this.getClass().getSimpleName();

    protected IResponse iResponse = null;
    /**
     * Starts true, so each entity offers at least one packet; only a reply, an exception or a
     * subclass clears it.
     */
    protected boolean hasNext = true;
    protected short reqCmd = 0;
    protected short rspCmd = 0;


    public BasePtoWEntity(short reqCmd, short rspCmd, IResponse iResponse) {
        super();
        this.reqCmd = reqCmd;
        this.rspCmd = rspCmd;
        this.iResponse = iResponse;
    }

    public short getReqCmd() {
        return reqCmd;
    }

    public short getRspCmd() {
        return rspCmd;
    }

    /**
     * 是否普通优先级消息(优先级不小于5)
     */
    public boolean isNormalDataPriority() {
        // For example, the default 6 and the third-party notification's 5 count as normal, while
        // the sync-time 1 does not.
        return getPriority() >= 5;
    }

    /**
     * 当收到手表回应
     */
    public void onResponse(byte[] data) {
        if (iResponse != null) {
            // The reply is built as the class that iResponse reports through getType(), via its
            // byte[] constructor. A reply that cannot be built fails the request instead.
            RspStatusEntity rsp = builderRspEntityFromData(data, iResponse.getType());
            if (rsp == null) {
                iResponse.onException(IResponse.EXP_TRANSFER_SEND);
            } else {
                iResponse.onResponse(rsp);
            }
        }
        // Cleared even without a callback, so a reply always stops further packets for this
        // entity.
        hasNext = false;
    }

    /**
     * 当发送出现异常
     */
    public void onException(int ec) {
        // Cleared before the callback runs, so the callback sees a finished entity.
        hasNext = false;
        if (iResponse != null) {
            iResponse.onException(ec);
        }
    }

    /**
     * 是否还有待发送数据
     */
    public boolean hasNextPocker() {
        return hasNext;
    }

    /**
     * 取下一个待发送的数据包
     */
    public byte[] nextPocker() {
        // Until hasNext is cleared, each call rebuilds the packet through getNextPocker; after
        // that it returns null.
        if (hasNextPocker()) {
            return getNextPocker();
        } else {
            return null;
        }
    }

    /**
     * True exactly when a callback was given; the keep-alive and watch-request replies pass null.
     */
    public boolean needResponse() {
        return this.iResponse != null;
    }

    protected abstract byte[] getNextPocker();

    /**
     * Needs a public constructor taking byte[]. Any reflection failure, including an exception
     * thrown inside that constructor, is printed and gives null.
     */
    protected <T extends RspStatusEntity> T builderRspEntityFromData(byte[] rspData, Class<T> rspCls) {
        T t = null;
        try {
            Constructor<T> rspConstructor;
            rspConstructor = rspCls.getConstructor(byte[].class);
            t = rspConstructor.newInstance(rspData);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return t;
    }

    public int getPriority() {
        return 6;
    }


    @Override
    public String toString() {
        return "BasePtoWEntity{" +
                "hasNext=" + hasNext +
                ", TAG='" + TAG + '\'' +
                ", iResponse=" + iResponse +
                ", reqCmd=" + reqCmd +
                ", rspCmd=" + rspCmd +
                ", priority=" + getPriority() +
                '}';
    }

}
