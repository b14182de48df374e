/*
 * Declares Redis hash operations, each in a byte[] form and a String form with the same meaning,
 * so callers choose raw bytes or text per call. The long and double hIncrBy overloads differ only
 * in the type of the increment. Return types follow the Redis replies and use boxed values, which
 * can be null.
 */
package com.zaldavan.springframework.core.redis.cmd;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public interface CssRedisHashCommands {

	Long hSet(byte[] key, byte[] field, byte[] value);
	Long hSet(String key, String field, String value);

	Long hSetNX(byte[] key, byte[] field, byte[] value);
	Long hSetNX(String key, String field, String value);

	byte[] hGet(byte[] key, byte[] field);
	String hGet(String key, String field);

	List<byte[]> hMGet(byte[] key, byte[]... fields);
	List<String> hMGet(String key, String... fields);

	/**
	 * Java arrays keep identity equals and hashCode, so two byte[] keys with equal content count
	 * as separate entries in the map.
	 */
	void hMSet(byte[] key, Map<byte[], byte[]> hashes);
	void hMSet(String key, Map<String, String> hashes);

	Long hIncrBy(byte[] key, byte[] field, long value);
	Long hIncrBy(String key, String field, long value);

	Double hIncrBy(byte[] key, byte[] field, double value);
	Double hIncrBy(String key, String field, double value);

	Boolean hExists(byte[] key, byte[] field);
	Boolean hExists(String key, String field);

	Long hDel(byte[] key, byte[]... field);
	Long hDel(String key, String... field);

	Long hLen(byte[] key);
	Long hLen(String key);


	Set<byte[]> hKeys(byte[] key);
	Set<String> hKeys(String key);

	List<byte[]> hVals(byte[] key);
	List<String> hVals(String key);

	Map<byte[], byte[]> hGetAll(byte[] key);
	Map<String, String> hGetAll(String key);


	/**
	 * A scan starts at cursor "0"; pass each result's cursor back in until isCompleteIteration
	 * reports the cursor "0" again.
	 */
	CssRedisScanResult<Entry<String,String>> hScan(String key, String cursor);
	CssRedisScanResult<Entry<byte[],byte[]>> hScan(byte[] key, byte[] cursor);
	CssRedisScanResult<Entry<String,String>> hScan(String key, String cursor, String match, int count);
	CssRedisScanResult<Entry<byte[],byte[]>> hScan(byte[] key, byte[] cursor, String match, int count);

}
