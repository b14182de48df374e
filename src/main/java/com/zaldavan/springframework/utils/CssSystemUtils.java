/*
 * Looks up facts about the host: its host name, its first non-loopback IPv4 address, and the JVM
 * class path.
 */
package com.zaldavan.springframework.utils;

import com.zaldavan.springframework.core.common.exception.CssException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 系统信息工具类.
 *
 */
public class CssSystemUtils {

	/**
	 * 本机主机名.
	 */
	public static String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			throw new CssException("获取主机名时出错", e);
		}
	}

	/**
	 * 本机的非回环IPv4地址，没有时返回回环地址.
	 */
	public static String getLocalIp() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Interfaces that are down or loopback are skipped whole, before any of their
				// addresses are looked at.
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// A 4-byte raw address is IPv4, so 16-byte IPv6 addresses are skipped; the
					// first match in enumeration order wins.
					if (address.getAddress().length == 4 && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			throw new CssException("获取本机IP时出错", e);
		}
		// Reached when no interface that is up has a non-loopback IPv4 address.
		return "127.0.0.1";
	}

	/**
	 * 当前的classpath.
	 */
	public static String getClassPath() {
		return System.getProperty("java.class.path");
	}
}
