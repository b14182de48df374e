/*
 * Adds the BouncyCastle JCE provider once per JVM; synchronized so that two concurrent first calls
 * cannot both find it missing and add it twice.
 */
package com.zaldavan.springframework.utils.security;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 安全提供者注册.
 *
 */
public class InnerProviderRegister {

	/**
	 * 注册BouncyCastle安全提供者，已注册时不重复注册.
	 */
	public static synchronized void register() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}
}
