/*
 * Keep-alive request from the watch; parses no fields beyond holding the reader.
 */
package com.api.nble.wtop;

public class ReqKeepAlive extends BaseWtoPEntity {

    public ReqKeepAlive(byte[] data) {
        super(data);
    }

}
