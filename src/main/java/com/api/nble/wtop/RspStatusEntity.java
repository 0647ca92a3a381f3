/*
 * Reads the leading status byte of a reply, zero meaning success; the two-argument constructor can
 * skip it, leaving status at zero.
 */
package com.api.nble.wtop;

public class RspStatusEntity extends BaseWtoPEntity {
	/**
	 * 操作结果(status)，0 表示成功
	 * */
	public static int STATUS_SUCCESS = 0;
	protected byte status;
    public RspStatusEntity(byte[] data) {
        super(data);
        status = readHelper.readByte();
    }

    public RspStatusEntity(byte[] data, boolean readStatus) {
        super(data);
        if (readStatus) {
            status = readHelper.readByte();
        }
    }

	/**
	 * @return the status
	 */
	public byte getStatus() {
		return status;
	}
}
