/*
 * Computes a file's MD5 digest as an uppercase hex string.
 */
package com.valdatec.watch.app.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5 {

	public static void main(String[] args) {
		String path = "/init.rc";
		String retCode = md5sum(path);
		System.out.println(retCode);

	}

	public static String toHexString(byte[] b) {
		// byte to hex String
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// Masking before the shift keeps negative bytes in range: 0xAB gives index 10, then
			// 11, producing "AB".
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Reads the file in 1 KB chunks into the digest. Any exception, such as a missing file, prints
	 * "error" and returns null, so callers must check for null.
	 */
	public static String md5sum(String filename) {
		InputStream fis;
		byte[] buffer = new byte[1024];
		int numRead = 0;
		MessageDigest md5;
		try {
			fis = new FileInputStream(filename);
			md5 = MessageDigest.getInstance("MD5");
			while ((numRead = fis.read(buffer)) > 0) {
				md5.update(buffer, 0, numRead);
			}
			fis.close();
			return toHexString(md5.digest());
		} catch (Exception e) {
			System.out.println("error");
			return null;
		}
	}
}
