/*
 * Computes a bitwise, MSB-first 16-bit CRC over bytes[start..start+len) with polynomial 0x1021,
 * initial value 0xFFFF and no final XOR.
 */
package com.api.nble.util;

/**
 * 校验工具
 */
public class CRC16Util {
    public static short crcCompute(byte[] bytes,int start, int len) {
        int crc = 0x0000ffff;
        int polynomial = 0x1021;

        for (int index = start; index < start+len; index++) {
            byte b = bytes[index];
        for (int i = 0; i < 8; i++) {
            boolean bit = ((b >> (7 - i) & 1) == 1);
            boolean c15 = ((crc >> 15 & 1) == 1);
            crc <<= 1;
            if (c15 ^ bit)
            crc ^= polynomial;
            }
        }
            // Bits above 15 pile up while shifting and are dropped only here; len 0 returns
            // 0xFFFF, which is -1 as a short.
            crc &= 0xffff;
            return (short) crc;
    }
}
