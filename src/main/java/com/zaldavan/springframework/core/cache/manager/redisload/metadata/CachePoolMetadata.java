/*
 * Tracks one load batch of a cache pool in Redis. The pool metadata hash holds a current_keys
 * pointer, the pool info and one field per batch. Each batch records every data key it writes as a
 * field of its own keys hash. The expected call order is setCachePoolInfo, beginLoadData, the
 * addDataKey calls, then endLoadData. That final call points current_keys at this batch and
 * deletes data keys from the previous and any abandoned batches that this batch did not write.
 */
package com.zaldavan.springframework.core.cache.manager.redisload.metadata;

import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CachePoolMetadata {
	private static final CssLogger log = CssLogger.getLogger(CachePoolMetadata.class);
	public static final Charset UTF8 = Charset.forName("UTF-8");
	public static final String FIELD_CURRENT_KEYS = "current_keys";
	public static final String FIELD_CURRENT_TREE_KEYS = "current_tree_keys";
	public static final String VALUE_0_STR = "0";
	public static final String CACHEPOOLINFO = "css_cache_poolInfo";
	private final String poolName;
	private final CssRedisClient client;

	private final String poolMdKey;
	private final String indexDataKeysMdKey;
	private final String treeGroupIndexDataKeysMdKey;
	private boolean isTreeCache;
	/**
	 * 缓存池信息(json)
	 */
	private String cachePoolInfo;

	public static String getPoolMetadataKey(String poolName) {
		return "css_cache_pool_md_" + poolName;
	}

	public CachePoolMetadata(String poolName, String version, CssRedisClient client) {
		this.poolName = poolName;
		this.client = client;
		this.poolMdKey = getPoolMetadataKey(poolName);
		// Names are unique per load. For pool CITY, version 3, at time T the name is
		// css_cache_pool_keys_md_CITY_3_T. The two names take separate clock readings, so their
		// suffixes can differ.
		this.indexDataKeysMdKey = "css_cache_pool_keys_md_" + poolName + "_" + version + "_"
				+ System.currentTimeMillis();
		this.treeGroupIndexDataKeysMdKey = "css_cache_pool_keys_tree_md_" + poolName + "_" + version + "_"
				+ System.currentTimeMillis();
		// A pool is a tree cache when its name contains _TREE anywhere. Only then does endLoadData
		// maintain current_tree_keys.
		this.isTreeCache = poolName.indexOf("_TREE") > -1;
	}

	public void beginLoadData() {
		// Registers this batch as a field of the pool metadata. If the load never finishes, a
		// later successful endLoadData finds this field and cleans up after it.
		client.hSet(poolMdKey, indexDataKeysMdKey, VALUE_0_STR);
		// Stores whatever setCachePoolInfo last set, so that setter must be called first.
		client.hSet(poolMdKey, CACHEPOOLINFO, cachePoolInfo);
	}

	public void addDataKey(String key) {
		addDataKey(key, VALUE_0_STR);
	}

	public void addDataKey(String key, String order) {
		client.hSet(indexDataKeysMdKey, key, order);
	}

	public void addDataKeys(String... keys) {
		// The map is sized to the key count. Duplicate keys collapse into one field, all with the
		// value 0.
		Map<String, String> map = new HashMap<>(keys.length);
		for (String key : keys) {
			map.put(key, VALUE_0_STR);
		}
		client.hMSet(indexDataKeysMdKey, map);

	}

	public void addDataTreeKey(String key, String childKeys) {
		client.hSet(treeGroupIndexDataKeysMdKey, key, childKeys);
	}

	/**
	 * 清理当前正式生效的key, 而不是这次更新数据用的key
	 */
	public void endLoadData(boolean isError) {
		// A failed load changes nothing. Its batch field stays in the metadata and is cleaned by
		// the next successful load.
		if (isError) {
			return;
		}
		long start = 0, end = 0;
		try {
			start = System.currentTimeMillis();
			cleanOldVersionPoolMdKey(FIELD_CURRENT_KEYS, indexDataKeysMdKey);
			if (isTreeCache) {
				// Tree key hashes are swapped and cleaned the same way, using the
				// current_tree_keys pointer.
				cleanOldVersionPoolMdKey(FIELD_CURRENT_TREE_KEYS, treeGroupIndexDataKeysMdKey);
			}

			Map<String, String> poolMetadata = client.hGetAll(poolMdKey);
			for (Iterator<Map.Entry<String, String>> it = poolMetadata.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> kv = it.next();
				String field = kv.getKey();
				// Skips the pointers, the pool info and this batch's own keys hash. The previous
				// current hash was already removed from the fields by cleanOldVersionPoolMdKey, so
				// it is not scanned twice.
				if (FIELD_CURRENT_KEYS.equals(field) || FIELD_CURRENT_TREE_KEYS.equals(field)
						|| indexDataKeysMdKey.equals(field) || treeGroupIndexDataKeysMdKey.equals(field)
						|| CACHEPOOLINFO.equals(field)) {
					continue;
				}
				// 其余field是未完成的加载批次所用的数据keys集
				String badDataKeysMdKey = field;
				long substart = System.currentTimeMillis();

				log.debug(String.format("开始清理缓存池%s旧版本数据keys集%s", poolName, badDataKeysMdKey));
				RedisHashTool tool = new RedisHashTool(client);
				// Deletes data keys that the abandoned batch wrote but this batch did not. Keys
				// both batches wrote are kept.
				int deleteCount = tool.removeOldHashFieldTargetData(badDataKeysMdKey, indexDataKeysMdKey);

				long subend = System.currentTimeMillis();
				log.debug(String.format("结束清理缓存池%s旧版本数据keys集%s,删除无效数据%s个，耗时：%s毫秒", poolName, badDataKeysMdKey,
						deleteCount, subend - substart));
				// 该批次加载已清理完成, 删除其keys集并从元数据中删除对应的key field
				client.del(badDataKeysMdKey);
				client.hDel(poolMdKey, field);
			}
			// 所有等待删除的批次已经删除
		} finally {
			end = System.currentTimeMillis();
			log.debug(String.format("Redis缓存池%s元数据信息维护及扫描总耗时：%s毫秒", poolName, end - start));
		}
	}

	/**
	 * <pre>
	 * 清理旧版本数据, 然后将当前正式使用的hash key 放入 当前池's元数据 中
	 * </pre>
	 */
	private void cleanOldVersionPoolMdKey(String key, String newValue) {
		// A null value means no load has completed yet. In that case there is nothing to clean,
		// and the pointer is simply set.
		String oldIndexDataKeysMdKey = client.hGet(poolMdKey, key);
		if (null != oldIndexDataKeysMdKey) {
			long substart = System.currentTimeMillis();
			RedisHashTool tool = new RedisHashTool(client);
			int deleteCount = tool.removeOldHashFieldTargetData(oldIndexDataKeysMdKey, newValue);
			long subend = System.currentTimeMillis();
			log.debug(String.format("清理缓存池%s的无效数据key: %s个，耗时：%s毫秒", poolName, deleteCount, subend - substart));
		}
		// The old hash is still needed during the scan above, so it is deleted only after the
		// pointer has moved to the new hash.
		client.hSet(poolMdKey, key, newValue);
		if (null != oldIndexDataKeysMdKey) {
			client.del(oldIndexDataKeysMdKey);
			client.hDel(poolMdKey, oldIndexDataKeysMdKey);
		}
	}

	public void setCachePoolInfo(String cachePoolInfo) {
		this.cachePoolInfo = cachePoolInfo;
	}

}
