/*
 * Computes SM3 digests through the JCA using the BouncyCastle provider, which the static block
 * registers before any method can run.
 */
package com.zaldavan.springframework.utils.security;

import com.zaldavan.springframework.core.common.exception.CssException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SM3摘要算法，摘要长度为32字节.
 *
 */
public class InnerSM3 {

	static {
		InnerProviderRegister.register();
	}

	/**
	 * 计算SM3摘要.
	 * 
	 * @param msg
	 * @return 32字节摘要
	 */
	public static byte[] hash(byte[] msg) {
		try {
			// Creates a new MessageDigest per call, so threads share no digest state; without the
			// provider the lookup fails and becomes CssException.
			return MessageDigest.getInstance("SM3").digest(msg);
		} catch (NoSuchAlgorithmException e) {
			throw new CssException("没有SM3算法", e);
		}
	}

	/**
	 * 计算两次SM3摘要，即摘要的摘要.
	 * 
	 * @param msg
	 * @return 32字节摘要
	 */
	public static byte[] hashTwice(byte[] msg) {
		// The 32-byte first digest is hashed again, giving another 32 bytes.
		return hash(hash(msg));
	}
}
