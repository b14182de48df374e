/*
 * Decrypts text protected with a password, using only JDK crypto classes.
 */
package com.zaldavan.springframework.utils.security;

import com.zaldavan.springframework.core.common.exception.CssException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 基于口令的加解密.
 *
 */
public class InnerSecurityUtils {

	/**
	 * 用口令解密Base64格式的密文：AES/ECB/PKCS5Padding，密钥为口令SHA-256摘要的前16字节.
	 * 
	 * @param password   口令
	 * @param cipherText Base64格式的密文，为null时返回null
	 * @return 明文
	 */
	public static String decryptByPassword(String password, String cipherText) {
		if (cipherText == null) {
			return null;
		}
		try {
			// A null password throws NullPointerException here, which the catch below turns into
			// CssException.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// copyOf keeps the first 16 of the 32 SHA-256 bytes, which gives an AES-128 key.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
			// trim removes surrounding whitespace before Base64 decoding; bad Base64 or a padding
			// failure during decryption also ends up as CssException.
			byte[] plain = cipher.doFinal(Base64.getDecoder().decode(cipherText.trim()));
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new CssException("解密失败", e);
		}
	}
}
