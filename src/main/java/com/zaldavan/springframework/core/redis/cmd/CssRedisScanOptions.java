package com.zaldavan.springframework.core.redis.cmd;

/**
 * This is immutable, and a null count or match means that option is left unset.
 */
public class CssRedisScanOptions {

	private final Long count;
	private final String match;

	/**
	 * The constructor is package-private, so callers elsewhere must go through the build
	 * factories.
	 */
	CssRedisScanOptions(Long count, String match) {
		this.count = count;
		this.match = match;
	}

	public static CssRedisScanOptions build(Long count, String match) {
		CssRedisScanOptions options = new CssRedisScanOptions(count, match);
		return options;
	}

	public static CssRedisScanOptions build(Long count) {
		CssRedisScanOptions options = new CssRedisScanOptions(count, null);
		return options;
	}

	public static CssRedisScanOptions build(String match) {
		CssRedisScanOptions options = new CssRedisScanOptions(null, match);
		return options;
	}

	public static CssRedisScanOptions build() {
		CssRedisScanOptions options = new CssRedisScanOptions(null, null);
		return options;
	}

	public Long getCount() {
		return count;
	}

	public String getMatch() {
		return match;
	}
}
