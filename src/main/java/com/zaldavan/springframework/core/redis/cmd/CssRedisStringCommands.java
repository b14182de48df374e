/*
 * Declares Redis string commands in byte[] and String forms: reads, plain and conditional writes
 * with optional expiry, multi-key get and set, integer and float increments and decrements, append
 * and length.
 */
package com.zaldavan.springframework.core.redis.cmd;

import java.util.List;
import java.util.Map;

public interface CssRedisStringCommands {

	byte[] get(byte[] key);

	String get(String key);

	byte[] getSet(byte[] key, byte[] value);

	String getSet(String key, String value);

	List<byte[]> mGet(byte[]... keys);

	List<String> mGet(String... keys);

	/**
	 * 不需要设置时间，永久有效
	 * @return 如果设置成功则返回值为OK；如果设置失败则返回值为null
	 */
	String set(byte[] key, byte[] value);
	/**
	 * 不需要设置时间，永久有效
	 * @return 如果设置成功则返回值为OK；如果设置失败则返回值为null
	 */
	String set(String key, String value);
	/**
	 * 需要设置时间
	 * @return 如果设置成功则返回值为OK；如果设置失败则返回值为null
	 */
	String set(byte[] key, byte[] value, int expSeconds);
	/**
	 * 需要设置时间
	 * @return 如果设置成功则返回值为OK；如果设置失败则返回值为null
	 */
	String set(String key, String value, int expSeconds);

	/**
	 * Unlike set, which reports OK or null, setNX returns a count: 1 when the key was written and
	 * 0 when it already existed.
	 */
	Long setNX(byte[] key, byte[] value);
	Long setNX(String key, String value);

	String setEx(byte[] key, int seconds, byte[] value);
	String setEx(String key, int seconds, String value);

	String pSetEx(byte[] key, long milliseconds, byte[] value);
	String pSetEx(String key, long milliseconds, String value);

	/**
	 * Only byte[] maps are offered; because arrays use identity equals and hashCode, two keys with
	 * equal bytes stay separate map entries.
	 */
	String mSet(Map<byte[], byte[]> keyValues);

	Long mSetNX(Map<byte[], byte[]> keyValues);

	Long incr(byte[] key);
	Long incr(String key);

	Long incrBy(byte[] key, long value);
	Long incrBy(String key, long value);

	Double incrBy(byte[] key, double value);
	Double incrBy(String key, double value);

	Long decr(byte[] key);
	Long decr(String key);

	Long decrBy(byte[] key, long value);
	Long decrBy(String key, long value);

	Long append(byte[] key, byte[] value);
	Long append(String key, String value);

	Long strLen(byte[] key);
	Long strLen(String key);
}
