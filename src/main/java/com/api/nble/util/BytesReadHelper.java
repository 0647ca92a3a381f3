/*
 * Reads a byte array in order, little-endian. A cursor starts at beginIndex and each read advances
 * it by the bytes consumed, with BytesUtils doing the decoding.
 */
package com.api.nble.util;

import java.io.UnsupportedEncodingException;

public class BytesReadHelper {
	private byte[] data;
	private int beginIndex = 0;
	
	public BytesReadHelper(byte[] data,int beginIndex){
		this.beginIndex= beginIndex;
		this.data = data;
	}
	
	public BytesReadHelper(byte[] data){
		this(data,0);
	}
	
	
	/**
	 * 跳过指定字节数
	 * @param byteNum
	 */
	public void skipCursor(int byteNum){
		this.beginIndex += byteNum;
	}
	
	public boolean hasNext(){
		// A cursor skipped past the end also counts as no more data.
		return beginIndex < data.length;
	}
	
	public byte readByte(){
		return BytesUtils.readByte(data, beginIndex++);
	}
	
	public short readShort(){
		short value = BytesUtils.readShort(data, beginIndex);
		skipCursor(2);
		return value;
	}
	
	public int readInt(){
		int value = BytesUtils.readInt(data, beginIndex);
		skipCursor(4);
		return value;
	}
	
	
	public String readString(int length){
		byte[] bt = new byte[length];
		// Throws if fewer than length bytes remain, and the cursor advances only after a
		// successful copy.
		System.arraycopy(data, beginIndex, bt, 0, length);
		skipCursor(length);
		try {
			// Every Java platform supports UTF-8, so the null return below is not reached in
			// practice.
			return new String(bt,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public byte[] readbytes(int length){
		byte[] bt = new byte[length];
		System.arraycopy(data, beginIndex, bt, 0, length);
		skipCursor(length);
		return bt;
	}
	
	
	public byte[] readToEnd(){
		byte[] bt = new byte[data.length - beginIndex];
		System.arraycopy(data, beginIndex, bt, 0, data.length-beginIndex);
		skipCursor(data.length - beginIndex);
		return bt;
	}

	/**
	 * Returns the backing array itself, bytes already read included.
	 */
	public byte[] getData() {
		return data;
	}
	
	
}
