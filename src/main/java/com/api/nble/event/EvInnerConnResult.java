/*
 * Event reporting a connection outcome as one of three states; isConnected is true only for
 * RST_CONNECTED, so an exception counts as not connected.
 */
package com.api.nble.event;

public class EvInnerConnResult {
    public enum RST_STATE {
        RST_CONNECTED,
        RST_DISCONNECTED,
        RST_CONN_EXCEPTION,
    }

    private RST_STATE mState = RST_STATE.RST_DISCONNECTED;

    public EvInnerConnResult(RST_STATE state) {
        this.mState = state;
    }

    public boolean isConnected() {
        return mState == RST_STATE.RST_CONNECTED;
    }

    public RST_STATE getConnState() {
        return mState;
    }
}
