/*
 * Builds a little-endian byte message by appending to a growable list through BytesUtils; toBytes
 * then copies it into an array. Strings go out as UTF-8 after a 1- or 2-byte length prefix. A
 * static helper makes fixed-size, zero-padded fields.
 */
package com.api.nble.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class BytesWriteHelper {

    private ArrayList<Byte> data;

    public BytesWriteHelper() {
        data = new ArrayList<Byte>();
    }

    public void write(byte value) {
        BytesUtils.writeByte(data, value);
    }

    public void write(short value) {
        BytesUtils.writeShort(data, value);
    }

    public void write(int value) {
        BytesUtils.writeInt(data, value);
    }

    public void write(byte[] value) {
        for (byte b : value) {
            data.add(b);
        }
    }

    public void write(String value) {
        try {
            // Null and empty strings both become a single zero length byte with no body.
            if (TextUtils.isEmpty(value)) {
                write((byte) 0);
            } else {
                byte bt[] = value.getBytes("utf-8");
                // The cast keeps only the low 8 bits: lengths 128-255 read back as negative bytes,
                // and a 300-byte string writes 44.
                write((byte)bt.length);
                write(bt);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    
    public void writeShort(String value){
    	 try {
             if (TextUtils.isEmpty(value)) {
                 write((short) 0);
             } else {
                 byte bt[] = value.getBytes("utf-8");
                 // Two-byte little-endian length, so bodies up to 32767 bytes stay positive as a
                 // short.
                 write((short)bt.length);
                 write(bt);
             }
         } catch (UnsupportedEncodingException e) {
             e.printStackTrace();
         }
    }
 
    
    /**
     * 写字符串带最大限制尺寸，即2字节头部+最多maxlength字节正文
     * @param value
     */
    public void writeShortWithMax(String value,int maxlength){
    	 try {
             if (TextUtils.isEmpty(value)) {
                 write((short) 0);
             } else {
                 byte bt[] = value.getBytes("utf-8");
                 // Truncation counts bytes, not characters, so a multi-byte UTF-8 character at the
                 // limit can be cut. For example, maxlength 4 on a 6-byte string writes length 4
                 // and the first 4 bytes.
                 if(bt.length > maxlength){
                	//写入最大长度
                	 write((short)maxlength);
                	 byte[] limitChar = new byte[maxlength];
                	 System.arraycopy(bt, 0, limitChar, 0, maxlength);
                	//写入bytes
                	 write(limitChar);
                 }else {
                	//写入长度
                	 write((short)bt.length);
                	//写入bytes
                	 write(bt);
				}
             }
         } catch (UnsupportedEncodingException e) {
             e.printStackTrace();
         }
    }
    
    
    public static byte[] fomortStringFixedSize(String value,int fixeSize){
    	if(value == null){
    		value = "";
    	}
    	byte[] fixedSizeBytes  = new byte[fixeSize];
    	try {
			byte[] srcByte = value.getBytes("utf-8");
			// Copies at most fixeSize bytes and leaves the rest zero: "ab" with size 4 gives 61 62
			// 00 00, and longer input is cut off.
			System.arraycopy(srcByte, 0, fixedSizeBytes, 0, Math.min(srcByte.length, fixeSize));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	return fixedSizeBytes;
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < data.size(); i++) {
            bytes[i] = data.get(i);
        }
        return bytes;
    }
}
