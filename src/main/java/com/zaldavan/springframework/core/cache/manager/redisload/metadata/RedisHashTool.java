/*
 * Deletes Redis keys listed as the field names of a hash. It walks the hash with a cursor-based
 * hScan, up to 1000 fields per call, until the scan reports that iteration is complete. The hash
 * itself is never deleted here; callers do that.
 */
package com.zaldavan.springframework.core.cache.manager.redisload.metadata;

import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;
import com.zaldavan.springframework.core.redis.cmd.CssRedisScanResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class RedisHashTool {
	private final CssRedisClient client;

	public RedisHashTool(CssRedisClient client) {
		this.client = client;
	}

	/**
	 * 以oldHash为基准, oldHash中的field在newHash中找不到的, 其对应的key都要被删除
	 */
	public int removeOldHashFieldTargetData(final String oldHash, final String newHash) {
		byte[] oldHashKey = client.encode(oldHash);
		byte[] newHashKey = client.encode(newHash);
		AtomicInteger deleteCount = new AtomicInteger();
		// A scan always starts from cursor 0, and each next cursor comes from the previous result.
		byte[] cursor = client.encode("0");
		CssRedisScanResult<Map.Entry<byte[], byte[]>> sr = null;
		do {
			// 每次扫描1000条
			sr = client.hScan(oldHashKey, cursor, null, 1000);
			List<Map.Entry<byte[], byte[]>> result = sr.getResult();
			result.forEach(entry -> {
				// Example: old fields {a, b} and new fields {b, c} delete key a only and return 1.
				if (!client.hExists(newHashKey, entry.getKey())) {
					client.del(entry.getKey());
					// Counts delete calls, whether or not the key still existed.
					deleteCount.incrementAndGet();
				}
			});
			cursor = sr.getCursorAsBytes();
		} while (!sr.isCompleteIteration());
		return deleteCount.get();
	}

	/**
	 * 删除指定hash中所有field对应的key
	 */
	public int removeHashFieldTargetData(final String hash) {
		byte[] oldHashKey = client.encode(hash);
		AtomicInteger deleteCount = new AtomicInteger();
		byte[] cursor = client.encode("0");
		CssRedisScanResult<Map.Entry<byte[], byte[]>> sr = null;
		do {
			// 每次扫描1000条
			sr = client.hScan(oldHashKey, cursor, null, 1000);
			List<Map.Entry<byte[], byte[]>> result = sr.getResult();
			result.forEach(entry -> {
				// Deletes every key named by a field, with no comparison against another hash.
				client.del(entry.getKey());
				deleteCount.incrementAndGet();
			});
			cursor = sr.getCursorAsBytes();
		} while (!sr.isCompleteIteration());
		return deleteCount.get();
	}

}
