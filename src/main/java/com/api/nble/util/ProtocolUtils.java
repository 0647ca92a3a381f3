/*
 * Frames outgoing payloads with a six-byte header and scrambles them, and reads or strips that
 * header on incoming frames. addHeaderAndCmd writes a fixed marker byte, a version byte, the total
 * frame length as a short and the command id as a short, then appends the payload. When
 * NEED_ENCRYPT is set, it runs encode from offset 4, leaving marker, version and length readable.
 * getCmdId reads offset 4, so it gives the sent command only after decode has run on the frame.
 */
package com.api.nble.util;

import com.valdatec.watch.app.utils.LoggerUtils;
import com.valdatec.watch.app.utils.SecurityUtils;

import org.apache.log4j.Logger;

public class ProtocolUtils {
	private static String TAG = ProtocolUtils.class.getSimpleName();

	/**
	 * 传输数据中包头的首个字节
	 */
	private static final byte POKER_FIX_HEADER = (byte) 0xFB; // 数据头
	private static final byte HEADER_CODE_VERSION = (byte) 0x01; // 数据头
	private static Logger logger = Logger.getLogger(ProtocolUtils.class);
	public static boolean NEED_ENCRYPT = true;

	public static byte[] addHeaderAndCmd(short cmd, byte[] data) {
		if (data == null) {
			return null;
		}
		// The length includes the six header bytes: a 10-byte payload gives a 16-byte frame, and
		// 16 is written at offset 2.
		int len = data.length + 6;
		byte[] newData = new byte[len];
		// set head
		newData[0] = POKER_FIX_HEADER;
		newData[1] = HEADER_CODE_VERSION;
		BytesUtils.writeShort(newData, 2, (short) len);
		// set cmd
		BytesUtils.writeShort(newData, 4, cmd);
		System.arraycopy(data, 0, newData, 6, newData.length - 6);
		BtLogger.i(TAG, "加密前 data=" + SecurityUtils.printHexString(newData));
		LoggerUtils.debug(logger,
				"加密前 send data=" + SecurityUtils.printHexString(newData));
		if (NEED_ENCRYPT) {
			encode(newData, 4);
		}
		BtLogger.i(TAG, "加密后 data=" + SecurityUtils.printHexString(newData));
		return newData;
	}

	/**
	 * 接收回来的数据，减去数据头字节
	 * 
	 * @param data
	 * @return
	 */
	public static byte[] removeDataHeadAndCmd(byte[] data) {
		byte[] newData = new byte[data.length - 6];
		System.arraycopy(data, 6, newData, 0, newData.length);
		return newData;
	}

	public static short getCmdId(byte[] data) {
		return BytesUtils.readShort(data, 4);
	}

	/**
	 * Swaps each byte pair from the offset on and maps each byte x to (x-1)^0x93, so (0x01,0x02)
	 * becomes (0x92,0x93), and decode turns it back. An odd-length array keeps its last byte
	 * unchanged. Parity is taken from the whole length, so the offset must be even for the pairs
	 * to line up.
	 */
	public static void encode(byte[] b, int offset) {
		int length = b.length;
		if (b.length % 2 != 0) {
			length--;
		}
		for (int i = offset; i < length; i += 2) {
			byte b1 = (byte) ((b[i + 1] - (byte) 0x01) ^ (byte) 0x93);
			b[i + 1] = (byte) ((b[i] - (byte) 0x01) ^ (byte) 0x93);
			b[i] = b1;

		}
	}

	public static void decode(byte[] b, int offset) {
		int length = b.length;
		if (b.length % 2 != 0) {
			length--;
		}
		for (int i = offset; i < length; i += 2) {
			byte b1 = (byte) ((b[i + 1] ^ (byte) 0x93) + (byte) 0x01);
			b[i + 1] = (byte) ((b[i] ^ (byte) 0x93) + (byte) 0x01);
			b[i] = b1;
		}
	}

}
