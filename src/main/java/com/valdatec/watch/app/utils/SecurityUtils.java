package com.valdatec.watch.app.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.dao.BootloaderEntityDao;
import com.valdatec.watch.app.dao.WatchAppInfoDao;
import com.valdatec.watch.app.dao.WebSyncEntityDao;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hex, digest and cipher helpers shared by the app and the watch library.
 */
public class SecurityUtils {

    /**
     * Indexed by one nibble, 0 to 15, so each byte needs two lookups.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex bytes separated by spaces, e.g. "FB 01 08 00"; hexStringToBytes reads it back.
     */
    public static String printHexString(byte[] b) {
        if (b == null) {
            // Null gives the text "null" rather than an exception, so the result can go straight
            // into a log line.
            return "null";
        }
        // Two digits and one separator per byte; the last byte has no separator.
        StringBuilder sb = new StringBuilder(b.length * 3);
        for (int i = 0; i < b.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // The mask drops the sign bits that the shift copies down: byte 0xFB (-5) >> 4 is -1,
            // & 0x0F is 15, giving "FB".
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
        // Spaces, tabs and line breaks are all removed, so printHexString output reads back
        // unchanged.
        String hex = hexString.replaceAll("\\s", "");
        if (hex.length() % 2 != 0) {
            return null;
        }
        byte[] d = new byte[hex.length() / 2];
        for (int i = 0; i < d.length; i++) {
            // A pair that is not hex makes parseInt throw NumberFormatException, which is not
            // caught here. "FB" parses to 251, stored as byte -5.
            d[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return d;
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text; "" for null.
     */
    public static String md5(String text) {
        if (text == null) {
            return "";
        }
        try {
            // Any failure returns "", the same as null input, so callers cannot tell the two
            // apart.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            // The 16-byte digest becomes 32 lower-case hex characters.
            return parseByte2HexStr(digest).toLowerCase(Locale.US);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * AES/CBC/PKCS5Padding of the UTF-8 content with the UTF-8 bytes of key and iv, as Base64; null
     * when the key or the iv has no valid AES length.
     */
    public static String aesEncrypt(String content, String key, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key must be 16, 24 or 32 UTF-8 bytes and the iv exactly 16, so a non-ASCII
            // character counts as more than one. A null content, key or iv also ends in null,
            // through the caught exception.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(Charset.forName("UTF-8")), "AES"),
                    new IvParameterSpec(iv.getBytes(Charset.forName("UTF-8"))));
            byte[] encrypted = cipher.doFinal(content.getBytes(Charset.forName("UTF-8")));
            // NO_WRAP keeps the result on one line, with no line breaks.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A watch version number as text: the high byte is the major, the low byte the minor (0x10C is "1.12").
     */
    public static String getVersion(int version) {
        // Bits above the low 16 stay in the major part.
        return (version >> 8) + "." + (version & 0xFF);
    }

    public static boolean isENLanguage(Context context) {
        // Only the language is compared, so en-US and en-GB both count as English.
        return "en".equals(context.getResources().getConfiguration().locale.getLanguage());
    }

    /**
     * Forgets what was stored about the previous watch: its apps, web-sync tasks and bootloader row.
     */
    public static void cleanLocalWatchData() {
        WatchAppInfoDao.getInstance().deleteAll();
        WebSyncEntityDao.getInstance().deleteAll();
        BootloaderEntityDao.getInstance().deleteAll();
    }

    /**
     * Starts the app again from its launcher activity in a new task.
     */
    public static void restartApplication() {
        Context context = MaibuWatchApplication.getContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With no launcher activity nothing is started and the app keeps running as it is.
        if (intent != null) {
            // NEW_TASK is needed to start from the application context, and CLEAR_TASK only works
            // together with it. Together they remove the old activities, so the launcher activity
            // is left alone in its task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }
}
