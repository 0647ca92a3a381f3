/*
 * Callback base for a request: onResponse gets the parsed entity, onException gets one of the EXP_
 * codes, and onProgressUpdate is an optional hook that does nothing by default. getType reads the
 * entity class from the subclass's generic declaration.
 */
package com.api.nble.service;

import com.api.nble.wtop.RspStatusEntity;

import java.lang.reflect.ParameterizedType;

public abstract class IResponse<T extends RspStatusEntity> {

    public static final int EXP_INVALID_CONNETION = 1; // 无有效连接

    public static final int EXP_TRANSFER_SEND = 2; // 发送数据到蓝牙层发现异常

    public static final int EXP_WAIT_DATA_TIMEOUT = 3; //数据等待超时

    public static final int EXP_QUEUE_TIMEOUT = 4; //发送命令队列中数据超过 专用时间

    public static final int EXP_CRC_ERROR = 5; //CRC校验 发现问题

    /* step1. 用于接受发送返回值  */
    public abstract void onResponse(T t);

    /* step2. 用于发送异常  */
    public abstract void onException(int exp);

    /* step3. 用于接受发送进度  */
    public void onProgressUpdate(float progress){};

    @SuppressWarnings("unchecked")
    public Class<T> getType() {
        ParameterizedType type = null;
        try {
            // getClass().getGenericSuperclass()返回表示此类的直接超类的
            // Type（ParameterizedType），参数化类型SubClass<T>
            type = (ParameterizedType) getClass().getGenericSuperclass();
            // getActualTypeArguments返回表示此类型实际类型参数的 Type 对象的数组。这里是SubClass<T>[T]
            return (Class<T>) type.getActualTypeArguments()[0];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;

    }
}
