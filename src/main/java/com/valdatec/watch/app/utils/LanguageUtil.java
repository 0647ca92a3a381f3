/*
 * Maps the device locale's country code to simplified Chinese, traditional Chinese or English. The
 * code is lower-cased and suffix-matched, so "CN" gives CN_NEW, "HK" gives CN_OLD, and "US" or an
 * empty country gives ENGLISH.
 */
package com.valdatec.watch.app.utils;

import android.content.Context;

public class LanguageUtil {

	public static final int CN_NEW = 0;	// 判断为简体中文

	public static final int CN_OLD = 1;	// 判断为繁体中文

	public static final int ENGLISH = 2;	// 判断为英文

	/**
	 * Only the country is read, not the language. A locale such as English with country CN still
	 * returns CN_NEW.
	 */
	public static int getSystemLanguae(Context context) {
		String country = context.getResources().getConfiguration().locale
				.getCountry();
		if (country.toLowerCase().endsWith("cn")
				|| country.toLowerCase().endsWith("sg")
				|| country.toLowerCase().endsWith("chs")) {
			return CN_NEW;
		} else if (country.toLowerCase().endsWith("tw")
				|| country.toLowerCase().endsWith("hk")
				|| country.toLowerCase().endsWith("mo")
				|| country.toLowerCase().endsWith("cht")) {
			return CN_OLD;
		} else {
			return ENGLISH;
		}
	}
}
