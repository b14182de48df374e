/*
 * Read-only helpers that locate a pool's metadata by name and return single fields from it.
 * current_keys and current_tree_keys are only written by a successful
 * CachePoolMetadata.endLoadData, and the pool info by beginLoadData.
 */
package com.zaldavan.springframework.core.cache.manager.redisload.metadata;

import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;

/**
 * 一些告诉人家如何获取元数据的方法 <br>
 *
 */
public class CssCacheMetadataSupport {

	/**
	 * 获得指定缓存池中存放当前正式使用的详细数据keys集
	 */
	public static String getCachePoolAllKeysHashKey(String poolName, CssRedisClient client) {
		// Reads the same field as getCachePoolCurrentKey. The result is the name of the keys hash
		// whose fields are the data keys currently in use.
		return client.hGet(CachePoolMetadata.getPoolMetadataKey(poolName), CachePoolMetadata.FIELD_CURRENT_KEYS);
	}

	/**
	 * 获得指定树缓存池中存放当前分组下的所有key集
	 */
	public static String getCachePoolAllTreeKeys(String poolName, CssRedisClient client) {
		// This field is written only for pools whose name contains _TREE.
		return client.hGet(CachePoolMetadata.getPoolMetadataKey(poolName), CachePoolMetadata.FIELD_CURRENT_TREE_KEYS);
	}

	/**
	 * 获得指定缓存池的缓存池信息
	 */
	public static String getCachePoolInfo(String poolName, CssRedisClient client) {
		return client.hGet(CachePoolMetadata.getPoolMetadataKey(poolName), CachePoolMetadata.CACHEPOOLINFO);
	}

	/**
	 * 获得指定缓存池中存放当前正式使用的数据keys集
	 */
	public static String getCachePoolCurrentKey(String poolName, CssRedisClient client) {
		return client.hGet(CachePoolMetadata.getPoolMetadataKey(poolName), CachePoolMetadata.FIELD_CURRENT_KEYS);
	}

}
