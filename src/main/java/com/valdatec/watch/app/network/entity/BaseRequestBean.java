package com.valdatec.watch.app.network.entity;

/**
 * Every answer of the health server (ApiService): a NetCode code (0 = success), its message and data.
 */
public class BaseRequestBean<T> {

    /**
     * code 0 means success; msg shows up only in toString.
     */
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "BaseRequestBean{code=" + code + ", msg='" + msg + "', data=" + data + '}';
    }
}
