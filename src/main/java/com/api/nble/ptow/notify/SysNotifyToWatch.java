/*
 * Common base for system notifications. Each one carries marker 1 followed by an app type code
 * from the TYPE_ constants, which the subclass passes to this constructor.
 */
package com.api.nble.ptow.notify;

public abstract class SysNotifyToWatch extends NotifyToWatch {
    protected static final int SYS_APP_ID_PHONE = 0x3E901;
    protected static final int SYS_APP_ID_MSG = 0x3EA00;
    protected byte app_type;

    protected static final byte TYPE_CAMERA = 1;
    protected static final byte TYPE_MUSIC = 2;
    protected static final byte TYPE_GPS = 3;
    protected static final byte TYPE_PHONE = 4;
    protected static final byte TYPE_SMS = 5;
    protected static final byte TYPE_PUSH = 6;
    protected static final byte TYPE_CUSTOM = 0x50;

    public SysNotifyToWatch(byte app_type) {
        super((byte) 1);
        this.app_type = app_type;
    }

    /**
     * Returns 0 by default; the phone and message subclasses override it with their own ids.
     */
    public int getAppId(){
        return 0;
    }

    @Override
    public abstract byte[] getNotifyBytes();


}
