/*
 * Declares Redis list commands in byte[] and String forms: pushes at either end, reads and edits
 * by index or range, pops, and blocking pops that wait up to a timeout over one or more keys.
 */
package com.zaldavan.springframework.core.redis.cmd;

import java.util.List;

public interface CssRedisListCommands {

	Long rPush(byte[] key, byte[]... value);
	Long rPush(String key, String... value);

	Long lPush(byte[] key, byte[]... value);
	Long lPush(String key, String... value);

	Long rPushX(byte[] key, byte[] value);
	Long rPushX(String key, String value);

	Long lPushX(byte[] key, byte[] value);
	Long lPushX(String key, String value);

	Long lLen(byte[] key);
	Long lLen(String key);

	/**
	 * Indexes follow Redis: end is inclusive and negative values count from the tail, so
	 * lRange(key, 0, -1) returns the whole list.
	 */
	List<byte[]> lRange(byte[] key, long start, long end);
	List<String> lRange(String key, long start, long end);

	void lTrim(byte[] key, long start, long end);
	void lTrim(String key, long start, long end);

	byte[] lIndex(byte[] key, long index);
	String lIndex(String key, long index);

	Long lInsert(byte[] key, boolean before, byte[] pivot, byte[] value);
	Long lInsert(String key, boolean before, String pivot, String value);

	void lSet(byte[] key, long index, byte[] value);
	void lSet(String key, long index, String value);

	/**
	 * In Redis a positive count removes matches starting from the head, a negative one starting
	 * from the tail, and 0 removes every match.
	 */
	Long lRem(byte[] key, long count, byte[] value);
	Long lRem(String key, long count, String value);

	byte[] lPop(byte[] key);
	String lPop(String key);

	byte[] rPop(byte[] key);
	String rPop(String key);

	List<byte[]> bLPop(int timeout, byte[]... key);
	List<String> bLPop(int timeout, String... key);

	List<byte[]> bRPop(int timeout, byte[]... key);
	List<String> bRPop(int timeout, String... key);


	byte[] rPopLPush(byte[] srcKey, byte[] dstKey);
	String rPopLPush(String srcKey, String dstKey);

	byte[] bRPopLPush(int timeout, byte[] srcKey, byte[] dstKey);
	String bRPopLPush(int timeout, String srcKey, String dstKey);
}
