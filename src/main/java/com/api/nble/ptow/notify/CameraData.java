/*
 * Builds the camera notification for the watch. It writes the system marker from the base class,
 * then the camera type code, then one status byte that the caller chooses from the three constants
 * declared here.
 */
package com.api.nble.ptow.notify;

import com.api.nble.util.BytesWriteHelper;

public class CameraData extends SysNotifyToWatch {

    public static final byte CAMERA_OPEN_FAILED = 1;

    public static final byte CAMERA_FAILED = 2;

    public static final byte CAMERA_SUCCESS = 3;

    private byte camera_data;

    public CameraData(byte camera_data) {
        super(TYPE_CAMERA);
        this.camera_data = camera_data;
    }

    @Override
    public byte[] getNotifyBytes() {
        BytesWriteHelper writeHepler = new BytesWriteHelper();
        writeHepler.write(init_object);
        writeHepler.write(app_type);
        writeHepler.write(camera_data);
        return writeHepler.toBytes();
    }

}
