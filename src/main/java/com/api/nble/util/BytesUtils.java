/*
 * Converts short and int values to and from little-endian bytes. Methods read or write at an
 * offset in a byte array, or append to an ArrayList<Byte> as BytesWriteHelper does. No method
 * checks bounds, so an offset too near the end throws ArrayIndexOutOfBoundsException.
 */
package com.api.nble.util;

import java.util.ArrayList;

/**
 * 一些常用的基础类型 读写方法（小端字节序）
 */
public class BytesUtils {
	/**
	 * 从指定位置开始读取4个字节作为int值
	 * @param data
	 * @param offset
	 * @return
	 */
	 public  static int readInt(byte[] data, int offset) {  
        // Masking with 0xFF stops each byte's sign extending before the shift: bytes 01 00 00 80
        // give 0x80000001, that is -2147483647.
        int i = (data[offset++] & 0xFF) |   
                ((data[offset++] & 0xFF) << 8) |   
                ((data[offset++] & 0xFF) << 16) |   
                ((data[offset++] & 0xFF) << 24);  
        return i;  
      }  
	 
	/**
	 * 从指定位置开始读取2个字节作为short值
	 * @param data
	 * @param offset
	 * @return
	 */
	 public static short readShort(byte[] data,int offset){
		 // Bytes 0x34, 0x12 give 0x1234 = 4660; the short cast turns results above 0x7FFF
		 // negative.
		 return (short) ((data[offset++] & 0xFF) |   
               ((data[offset++] & 0xFF) << 8));  
	 }
	 
	 /**
	  * 将short 以小端字节序写入byte数组
	  * @param data
	  * @param offset
	  * @param value
	  */
	 public static void writeShort(byte[] data,int offset,short value){
		 data[offset++] = (byte) (value&0xFF);
		 // The short widens to int with its sign, and >>>8 then &0xFF still yields its high byte:
		 // -2 (0xFFFE) writes 0xFE then 0xFF.
		 data[offset]=(byte) (value>>>8&0xFF);
	 }
	 
	 public static void writeShort(ArrayList<Byte> data,short value){
		 data.add((byte) (value&0xFF));
		 data.add((byte) (value>>>8&0xFF));
	 }
	 
	 
	 /**
	  * int 以小端字节序写入byte数组
	  * @param data
	  * @param offset
	  * @param value
	  */
	 public static void writeInt(byte[] data, int offset, int value) {
         data[offset++] = (byte) (value & 0xFF);
         data[offset++] = (byte) (value >>> 8 & 0xFF);
         data[offset++] = (byte) (value >>> 16 & 0xFF);
         data[offset] = (byte) (value >>> 24 & 0xFF);

	 }
	 
	 public static void writeInt(ArrayList<Byte> data,int value){
		 data.add((byte) (value & 0xFF));
		 data.add((byte) (value >>> 8 & 0xFF) );
		 data.add((byte) (value >>> 16 & 0xFF) );
		 data.add((byte) (value >>> 24 & 0xFF) );
	 }
	 
	 public static byte readByte(byte[] data,int offset){
		 return data[offset];
	 }
	 
	 public static void writeByte(byte[] data, int offset, byte value) {
		data[offset] = value;
	 }
	 
	 public static void writeByte(ArrayList<Byte> data,byte value){
		 data.add(value);
	 }
	 
}
