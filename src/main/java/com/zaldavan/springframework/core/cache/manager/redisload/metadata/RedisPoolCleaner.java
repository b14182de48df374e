/*
 * Removes whole cache pools from Redis. clearPoolDatas deletes a pool's data keys, its keys
 * hashes, its metadata hash and its entry in the manager hash. retainPools compares the manager
 * hash against a keep-list and clears every pool not on it.
 */
package com.zaldavan.springframework.core.cache.manager.redisload.metadata;

import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Redis缓存池清理器, 将根据Redis中的缓存池元数据进行逐步清理,调用此类的的方法时应走后台线程的逻辑. <br>
 *
 */
public class RedisPoolCleaner {
	private static final CssLogger log = CssLogger.getLogger(RedisPoolCleaner.class);
	private final CssRedisClient client;

	public RedisPoolCleaner(final CssRedisClient client) {
		this.client = client;
	}

	/**
	 * 清理缓存池在 数据扫描键集 中所有存储的数据 和 缓存池元数据
	 * 
	 * @param cacheManagerMetadataName 缓存管理器元数据
	 * @param poolName
	 */
	public void clearPoolDatas(final String cacheManagerMetadataName, final String poolName) {
		// 先删除池中与md扫描相关的k-v
		long start = System.currentTimeMillis();
		log.debug(String.format("开始清理Redis缓存池%s的所有缓存数据", poolName));
		// A null cacheManagerMetadataName selects the default manager hash.
		CacheManagerMetadata mgrMd = new CacheManagerMetadata(cacheManagerMetadataName, client);

		String poolMetadataKey = CachePoolMetadata.getPoolMetadataKey(poolName);
		Map<String, String> poolMetadata = client.hGetAll(poolMetadataKey);
		if (null != poolMetadata && poolMetadata.size() > 0) {
			// beginLoadData registers every batch keys hash, including the current one, as a
			// field. So skipping the current_keys pointer still reaches the live data through that
			// field. Every other field name is treated as the name of a keys hash.
			poolMetadata.forEach((field, value) -> {
				// 排除存当前池正在使用的缓存数据key的field
				if (!CachePoolMetadata.FIELD_CURRENT_KEYS.equals(field)) {
					// 非当前池正式使用的缓存数据key, 清理其数据后将其自身移除
					String indexDataKeysMdKey = field;
					RedisHashTool tool = new RedisHashTool(client);
					tool.removeHashFieldTargetData(indexDataKeysMdKey);
					// The keys hash is deleted only after all the keys it lists have been deleted.
					client.del(indexDataKeysMdKey);
				}
			});
		}
		// 开始清理池元数据
		client.del(poolMetadataKey);
		// 在cacheManager元数据中移除自身
		mgrMd.removeCachePools(poolName);
		long end = System.currentTimeMillis();
		log.debug("结束清理Redis缓存池" + poolName + "的所有缓存数据,耗时" + (end - start) + "毫秒");
	}

	/**
	 * 只保留缓存池管理器中指定的缓存池名单, 移除其余缓存池
	 * 
	 * @param cacheManagerMetadataName 缓存池管理器元数据key名字
	 * @param retainPoolNames          指定保留的缓存池名字集合
	 */
	public void retainPools(final String cacheManagerMetadataName, final List<String> retainPoolNames) {
		CacheManagerMetadata mgrMd = new CacheManagerMetadata(cacheManagerMetadataName, client);
		Map<String, String> oldAllCachePools = mgrMd.getAllCachePools();
		// 对于元数据中存在, 但又不在指定范围的缓存池名字, 需要进行数据的清理和移除元数据
		if (null != oldAllCachePools && oldAllCachePools.size() > 0) {
			List<String> clearPoolNames = new ArrayList<String>();
			oldAllCachePools.forEach((poolName, version) -> {
				// A null retainPoolNames keeps nothing, so every pool in the manager hash is
				// cleared.
				if (retainPoolNames == null || !retainPoolNames.contains(poolName)) {
					clearPoolNames.add(poolName);
				}
			});
			// Names are collected first and then cleared, so the loop over the manager map does
			// not depend on the clearing work.
			clearPoolNames.forEach(poolName -> {
				log.debug("开始清理Redis中无效缓存池" + poolName);
				clearPoolDatas(cacheManagerMetadataName, poolName);
				mgrMd.removeCachePools(poolName);
				log.debug("结束清理Redis中无效缓存池" + poolName);
			});

		}

	}

}
