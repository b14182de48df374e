/*
 * Holds the optional COUNT and MATCH settings for a Redis scan. Both are fixed at construction,
 * and a null value means the setting was not given, as the overloads that omit one pass null.
 */
package com.zaldavan.springframework.core.redis.cmd;

public class CssRedisScanOptions {

	private final Long count;
	private final String match;

	CssRedisScanOptions(Long count, String match) {
		this.count = count;
		this.match = match;
	}

	public static CssRedisScanOptions build(Long count, String match) {
		return new CssRedisScanOptions(count, match);
	}

	public static CssRedisScanOptions build(Long count) {
		return new CssRedisScanOptions(count, null);
	}

	public static CssRedisScanOptions build(String match) {
		return new CssRedisScanOptions(null, match);
	}

	public static CssRedisScanOptions build() {
		return new CssRedisScanOptions(null, null);
	}

	public Long getCount() {
		return count;
	}

	public String getMatch() {
		return match;
	}
}
