/*
 * Builds and parses the 3-byte ACK pocket: POCKET_HEADER, the response type, then a result code
 * from the constants below.
 */
package com.api.nble.service.transfer;

import com.api.nble.util.BtLogger;
import com.valdatec.watch.app.utils.SecurityUtils;

public class EventPocketACK {
    public static final int POCKET_SUCCESS_ACK = 0;
    public static final int ERROR_POCKET_INDEX = 1;
    public static final int ERROR_POCKET_CRC = 2;
    public static final int ERROR_POCKET_SIZE = 3;

    private static final byte TYPE_COMMAND = 0;
    private static final byte TYPE_RESPONSE = 1;

    private int code;

    /**
     * code stays -1 unless the data is exactly 3 bytes, starting with POCKET_HEADER and then
     * TYPE_RESPONSE; -1 matches no constant, so BleTransfer reports nothing for it.
     */
    public EventPocketACK(byte[] data) {
        this.code = -1;
        BtLogger.i("EventPocketACK", "EventPocketACK: ackData=" + SecurityUtils.printHexString(data));
        if (data != null && data.length == 3 && data[0] == BleTransfer.POCKET_HEADER && data[1] == TYPE_RESPONSE) {
            this.code = data[2];
        }else {
            BtLogger.e(getClass().getSimpleName(), "EventPocketACK: ackData 无效");
        }
    }

    public int getCode() {
        return code;
    }

    public static byte[] getAckPocket(int code) {
        // The code is narrowed to one byte; the four defined codes, 0 to 3, fit.
        byte[] data = new byte[]{BleTransfer.POCKET_HEADER, TYPE_RESPONSE, (byte) code};
        BtLogger.i("EventPocketACK", "getAckPocket: ackData=" + SecurityUtils.printHexString(data));
        return data;
    }
}
