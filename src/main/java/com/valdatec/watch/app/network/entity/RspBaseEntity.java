package com.valdatec.watch.app.network.entity;

/**
 * Every FromHttp answer: a NetCode code (0 = success), its message and the data of the call.
 */
public class RspBaseEntity<T> {

    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    /**
     * Puts code, msg and data on one line for logs; data uses its own toString.
     */
    @Override
    public String toString() {
        return "RspBaseEntity{code=" + code + ", msg='" + msg + "', data=" + data + '}';
    }
}
