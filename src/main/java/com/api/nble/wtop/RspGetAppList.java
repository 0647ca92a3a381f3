/*
 * Parses an app-list reply: after a zero status comes a count byte, then per entry a skipped type
 * byte and two ints stored as key and value.
 */
package com.api.nble.wtop;

import android.util.Log;
import android.util.SparseArray;

public class RspGetAppList extends RspStatusEntity {
    private byte num_app;
    // <应用ID，配置信息的版本>
    private SparseArray<Integer> appInfos;

    public RspGetAppList(byte[] data) {
        super(data);
        if (status != 0) {
            return;
        }
        if (status != 0) {
            Log.e(getClass().getSimpleName(), "status=" + status);
        }
        num_app = readHelper.readByte();

        for (int i = 0; i < num_app; i++) {
            // The map exists only when the count is positive, so getAppInfos returns null for an
            // empty list or a nonzero status.
            if (i == 0) {
                appInfos = new SparseArray<Integer>();
            }
            // app_type，不使用
            readHelper.readByte();
            appInfos.put(readHelper.readInt(), readHelper.readInt());

        }
    }

    public byte getNum_app() {
        return num_app;
    }

    public SparseArray<Integer> getAppInfos() {
        return appInfos;
    }
}
