package com.valdatec.watch.app.utils;

/**
 * Hex, digest and cipher helpers shared by the app and the watch library.
 */
public class SecurityUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex bytes separated by spaces, e.g. "FB 01 08 00"; hexStringToBytes reads it back.
     */
    public static String printHexString(byte[] b) {
        if (b == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(b.length * 3);
        for (int i = 0; i < b.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(HEX[(b[i] >> 4) & 0x0F]).append(HEX[b[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Upper-case hex bytes with no separator.
     */
    public static String parseByte2HexStr(byte[] buf) {
        return printHexString(buf).replace(" ", "");
    }

    /**
     * Reads hex digits in pairs, skipping white space; null for null or an odd number of digits.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }
        String hex = hexString.replaceAll("\\s", "");
        if (hex.length() % 2 != 0) {
            return null;
        }
        byte[] d = new byte[hex.length() / 2];
        for (int i = 0; i < d.length; i++) {
            d[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return d;
    }
}
