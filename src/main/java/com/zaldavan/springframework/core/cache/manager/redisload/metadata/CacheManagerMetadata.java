/*
 * Keeps one Redis hash, at the given name or DEFAULT_METADATA_KEY, that maps each cache pool name
 * to its version string. Every method is a single hash command on that key, so instances built
 * with the same name share the same data.
 */
package com.zaldavan.springframework.core.cache.manager.redisload.metadata;

import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;

import java.util.Map;

/**
 * cacheManager中存在的所有缓存池名称及其对应的版本<br>
 * 
 */
public class CacheManagerMetadata {
	public final String DEFAULT_METADATA_KEY = "css_cache_md_pools";
	private final String mdKey;
	private final CssRedisClient client;

	public CacheManagerMetadata(CssRedisClient client) {
		this(null, client);
	}

	public CacheManagerMetadata(String name, CssRedisClient client) {
		this.client = client;
		// A null name falls back to DEFAULT_METADATA_KEY, so both constructors address the same
		// hash unless a name is passed.
		this.mdKey = name == null ? DEFAULT_METADATA_KEY : name;
	}

	public void addCachePool(String poolName, String version) {
		client.hSet(mdKey, poolName, version);
	}

	public void removeCachePools(String... poolNames) {
		client.hDel(mdKey, poolNames);
	}

	public Map<String, String> getAllCachePools() {
		return client.hGetAll(mdKey);
	}

	public long getCachePoolCount() {
		return client.hLen(mdKey);
	}

}
