/*
 * Declares Redis key commands (existence, deletion, expiry and TTL) in byte[] and String forms;
 * the single-key exists methods are built on the multi-key ones.
 */
package com.zaldavan.springframework.core.redis.cmd;

public interface CssRedisKeyCommands {

	/**
	 * Wraps the one key in an array and asks the varargs exists for a count, so a count of 1 gives
	 * true, 0 gives false, and a null count stays null.
	 */
	default Boolean exists(final byte[] key) {
		Long val = this.exists(new byte[][] { key });
		return val != null ? (val > 0) : null;
	}
	default Boolean exists(final String key) {
		Long val = this.exists(new String[] { key });
		return val != null ? (val > 0) : null;
	}

	Long exists(byte[]... keys);
	Long exists(String... keys);


	Long del(byte[]... keys);
	Long del(String... keys);

	Long expire(byte[] key, int seconds);
	Long expire(String key, int seconds);

	Long pExpire(byte[] key, long millseconds);
	Long pExpire(String key, long millseconds);

	Long expireAt(byte[] key, long unixTime);
	Long expireAt(String key, long unixTime);

	Long pExpireAt(byte[] key, long millsecondsTimestamp);
	Long pExpireAt(String key, long millsecondsTimestamp);

	Long persist(byte[] key);
	Long persist(String key);

	/**
	 * @return -1 : 时间不存在; -2 ：key不存在; 其他 正常时间
	 */
	Long ttl(byte[] key);
	/**
	 * @return -1 : 时间不存在; -2 ：key不存在; 其他 正常时间
	 */
	Long ttl(String key);
	/**
	 * @return -1 : 时间不存在; -2 ：key不存在; 其他 正常时间
	 */
	Long pTtl(byte[] key);
	/**
	 * @return -1 : 时间不存在; -2 ：key不存在; 其他 正常时间
	 */
	Long pTtl(String key);
}
