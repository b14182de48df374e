/*
 * The supported storage backends, with a case-insensitive parser for configuration text.
 */
package com.zaldavan.springframework.core.storesystem.base;

/**
 * 存储类型
 */
public enum StoreSystemType {

	Local, Cos;

	/**
	 * "LOCAL" and "local" both give Local. Null or any other text throws IllegalArgumentException.
	 */
	public static StoreSystemType parse(String type) {
		if ("local".equalsIgnoreCase(type)) {
			return Local;
		} else if ("cos".equalsIgnoreCase(type)) {
			return Cos;
		}
		throw new IllegalArgumentException("不支持的类型：" + type);
	}
}
