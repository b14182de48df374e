/*
 * Hex-encodes bytes through Commons Codec, two characters per byte, in lower or upper case.
 */
package com.zaldavan.springframework.utils;

import org.apache.commons.codec.binary.Hex;

/**
 * 16进制工具类.
 *
 */
public class CssHexUtils {

	public static String encodeHexString(byte[] data, boolean toLowerCase) {
		return Hex.encodeHexString(data, toLowerCase);
	}
}
