/*
 * Places a local Caffeine cache, shared by all pools of one manager, in front of the Redis reads
 * of CssRedisCachePool. Cache keys combine the pool name with the caller key, so equal keys in
 * different pools do not collide. The bulk methods loop over the single-key methods, so each key
 * is cached and loaded separately.
 */
package com.zaldavan.springframework.core.cache.manager.redis;

import com.zaldavan.springframework.core.cache.base.ICssCacheManager;
import com.zaldavan.springframework.core.common.map.CssHashKey;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;
import com.github.benmanes.caffeine.cache.Cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * redis缓存池代理
 * 
 */
public class CssRedisCachePoolProxy extends CssRedisCachePool {

	private Cache<CssHashKey, Object> cache;

	public CssRedisCachePoolProxy(ICssCacheManager cacheManager, String poolName, String version, int initialCapacity,
			CssRedisClient redis, Cache<CssHashKey, Object> cache) {
		super(cacheManager, poolName, version, initialCapacity, redis);
		this.cache = cache;
	}

	public CssRedisCachePoolProxy(ICssCacheManager cacheManager, String poolName, String version, int initialCapacity,
			String redis, Cache<CssHashKey, Object> cache) {
		super(cacheManager, poolName, version, initialCapacity, redis);
		this.cache = cache;
	}

	@Override
	public Map<String, Object> getIndexData(Object key) {
		CssHashKey chk = new CssHashKey(poolName, key);
		// On a miss, the mapping function reads Redis through the parent and stores the result. If
		// that read returns null, Caffeine stores nothing, so an absent row is fetched from Redis
		// again on every call.
		return (Map<String, Object>) cache.get(chk, k -> super.getIndexData(key));
	}

	@Override
	public Map<Object, Map<String, Object>> getIndexDatas(List<Object> keys) {
		final Map<Object, Map<String, Object>> map = new HashMap<Object, Map<String, Object>>();
		// Loops per key instead of using the parent's single mGet, so each cache miss costs one
		// Redis get; keys whose row is null are left out of the result.
		keys.forEach(key -> {
			Map<String, Object> v = getIndexData(key);
			if (v != null) {
				map.put(key, v);
			}
		});
		return map;
	}

	@Override
	public List<Map<String, Object>> getGroupIndexData(Object key) {
		// The "$g$" marker keeps a group apart from the row of an equal key in the shared cache.
		CssHashKey chk = new CssHashKey(poolName, "$g$", key);
		return (List<Map<String, Object>>) cache.get(chk, k -> super.getGroupIndexData(key));
	}

	@Override
	public Map<Object, List<Map<String, Object>>> getGroupIndexDatas(List<Object> keys) {
		// Overridden so each group read passes through this class's cached getGroupIndexData; the
		// reader's bulk method would bypass the cache.
		final Map<Object, List<Map<String, Object>>> m = new HashMap<Object, List<Map<String, Object>>>();
		keys.forEach(key -> {
			List<Map<String, Object>> v = getGroupIndexData(key);
			if (v != null) {
				m.put(key, v);
			}
		});
		return m;
	}
}
