package com.zaldavan.springframework.utils;

import java.util.Collection;

public class CssCommonUtils {

	/**
	 * 是否为null字符串或空字符串("")
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNullOrEmpty(String str) {
		// Only the exact empty string counts as empty here; a string of spaces returns false,
		// unlike isNullOrTrimEmpty.
		return (str == null || str.equals(""));
	}

	/**
	 * 是否为null字符串或经过Trim后为空字符串("").
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNullOrTrimEmpty(String str) {
		return (str == null || str.trim().equals(""));
	}

	/**
	 * 是否非NULL且非Trim后为空字符串("").
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNotNullAndNotTrimEmpty(String str) {
		return (str != null && !str.trim().equals(""));
	}

	/**
	 * 是否为null或空集合.
	 * 
	 * @param coll
	 * @return
	 */
	public static boolean isNullOrEmpty(Collection<?> coll) {
		// A collection holding only null elements is not empty and returns false.
		return coll == null || coll.isEmpty();
	}

}
