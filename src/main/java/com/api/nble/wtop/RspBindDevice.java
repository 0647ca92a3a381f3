/*
 * Bind-device reply whose only content is the status byte its parent reads.
 */
package com.api.nble.wtop;

public class RspBindDevice extends RspStatusEntity {

    public RspBindDevice(byte[] data) {
        super(data);
    }
}
