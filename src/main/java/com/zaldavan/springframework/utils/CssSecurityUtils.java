package com.zaldavan.springframework.utils;

import com.zaldavan.springframework.utils.security.InnerMD5;
import com.zaldavan.springframework.utils.security.InnerProviderRegister;
import com.zaldavan.springframework.utils.security.InnerSM3;

import java.io.InputStream;
import java.util.Base64;

/**
 * 安全工具类.
 * 
 *
 */
public class CssSecurityUtils {

	static {
		// 注册安全提供者.
		InnerProviderRegister.register();
	}

	/**
	 * SM3的方法使用说明请参见 {@link com.zaldavan.springframework.utils.security.InnerSM3}.
	 * 
	 *
	 */
	public static class SM3 {

		/**
		 * {@link InnerSM3#hash(byte[])}.
		 * 
		 * @param msg
		 * @return
		 */
		public static byte[] hash(byte[] msg) {
			return InnerSM3.hash(msg);
		}

		/**
		 * {@link InnerSM3#hashTwice(byte[])}.
		 * 
		 * @param msg
		 * @return
		 */
		public static byte[] hashTwice(byte[] msg) {
			return InnerSM3.hashTwice(msg);
		}

	}

	/* BASE64 */
	/**
	 * base64编码.
	 * 
	 * @param data
	 * @return
	 */
	public static String encodeBase64(byte[] data) {
		// Uses the standard Base64 alphabet with padding and no line breaks.
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * base64解码.
	 * 
	 * @param data
	 * @return
	 */
	public static byte[] decodeBase64(String data) {
		// Input must use the standard alphabet; URL-safe characters or line breaks cause
		// IllegalArgumentException.
		return Base64.getDecoder().decode(data);
	}

	/* MD5 */
	/**
	 * 获取MD5摘要字符串.
	 * 
	 * @param dataInputStream
	 * @param autoClose       if true, dataInputStream will be closed when the
	 *                        method end.
	 * @return
	 */
	public static String md5String(InputStream dataInputStream, boolean autoClose) {
		// The stream is closed only when autoClose is true; otherwise the caller stays responsible
		// for closing it.
		return InnerMD5.md5String(dataInputStream, autoClose);
	}

	/**
	 * 获取MD5摘要字符串.
	 * 
	 * @param data
	 * @return
	 */
	public static String md5String(byte[] data) {
		return InnerMD5.md5String(data);
	}

	/**
	 * 获取MD5摘要.
	 * 
	 * @param data
	 * @return
	 */
	public static byte[] md5(byte[] data) {
		return InnerMD5.md5(data);
	}

	/**
	 * 获取MD5摘要.
	 * 
	 * @param dataInputStream
	 * @param autoClose       if true, dataInputStream will be closed when the
	 *                        method end.
	 * @return
	 */
	public static byte[] md5(InputStream dataInputStream, boolean autoClose) {
		return InnerMD5.md5(dataInputStream, autoClose);
	}

}
