/*
 * Event carrying a connection state code, one of the four constants below: disconnected, scanning,
 * connecting or connected.
 */
package com.api.nble.event;

public class EvConnState {
    public static final int STATE_DISCONNECTED = 1;
    public static final int STATE_SCANING = 2;
    public static final int STATE_CONNECTING = 3;
    public static final int STATE_CONNECTED = 4;

    private int state;

    public EvConnState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

}
