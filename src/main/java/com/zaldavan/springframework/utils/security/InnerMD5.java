/*
 * Computes MD5 digests with Spring's DigestUtils, from a byte array or a whole stream, as 16 raw
 * bytes or as 32 lowercase hex characters.
 */
package com.zaldavan.springframework.utils.security;

import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.utils.CssHexUtils;
import com.zaldavan.springframework.utils.CssIOUtils;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.util.DigestUtils;

/**
 * MD5摘要.
 *
 */
public class InnerMD5 {

	public static byte[] md5(byte[] data) {
		return DigestUtils.md5Digest(data);
	}

	public static byte[] md5(InputStream dataInputStream, boolean autoClose) {
		try {
			// Reads the stream to its end; an IOException becomes CssException, and with autoClose
			// the stream is closed in finally either way.
			return DigestUtils.md5Digest(dataInputStream);
		} catch (IOException e) {
			throw new CssException("读取数据计算MD5时出错", e);
		} finally {
			if (autoClose) {
				CssIOUtils.safeClose(dataInputStream);
			}
		}
	}

	public static String md5String(byte[] data) {
		return CssHexUtils.encodeHexString(md5(data), true);
	}

	public static String md5String(InputStream dataInputStream, boolean autoClose) {
		return CssHexUtils.encodeHexString(md5(dataInputStream, autoClose), true);
	}
}
