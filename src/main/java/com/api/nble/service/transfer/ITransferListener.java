/*
 * Callbacks through which BleTransfer reports completed sends, received messages, and failures,
 * the failures using the EXP_ codes.
 */
package com.api.nble.service.transfer;

public interface ITransferListener {
    int EXP_TIME_OUT_WRITE = 1;
    int EXP_TIME_OUT_ACK = 2;
    int EXP_POCKET_INDEX = 3;
    int EXP_POCKET_CRC = 4;
    int EXP_POCKET_SIZE = 5;
    int EXP_WRITE_FAILED = 6;

    void onException(int code);

    void onTransferSuccess();

    void onDataRsp(byte[] rsp);
}
