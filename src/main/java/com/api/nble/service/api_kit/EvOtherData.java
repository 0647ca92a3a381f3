/*
 * Holds an unparsed byte payload, given as bytes or encoded from a string as UTF-8.
 */
package com.api.nble.service.api_kit;

import java.io.UnsupportedEncodingException;

/**
 * 用于表示数据为非结构化数据,一般为不会解析的二进制数据
 */
public class EvOtherData {

    private byte[] data = null;

    public EvOtherData(byte[] data) {
        this.data = data;
    }

    public EvOtherData(String msg) {
        try {
            this.data = msg.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public byte[] getData() {
        return data;
    }

}
