/*
 * Parses an app-config reply: after a zero status it reads a short byte count, then that many
 * bytes as the config string; otherwise the config stays null.
 */
package com.api.nble.wtop;

public class RspAppConfig extends RspStatusEntity {
    private int dataSize = 0;
    private String dataJsonConfig;

    public RspAppConfig(byte[] data) {
        super(data);
        if (status != 0) {
            return;
        }
        dataSize = readHelper.readShort();
        dataJsonConfig = readHelper.readString(dataSize);
    }

    public String getDataJsonConfig() {
        return dataJsonConfig;
    }
}
