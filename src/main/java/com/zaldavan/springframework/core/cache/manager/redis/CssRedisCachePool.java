/*
 * Read-only cache pool backed by Redis. Row and group get methods delegate to a
 * CssRedisCacheDataReader keyed on the pool name. Every put, remove, full-scan and bulk-update
 * method throws CssException through notSupport. The count methods report 0 because the pool keeps
 * no local contents.
 */
package com.zaldavan.springframework.core.cache.manager.redis;

import com.zaldavan.springframework.core.boot.CssEnvInfoHolder;
import com.zaldavan.springframework.core.cache.base.ICssCacheManager;
import com.zaldavan.springframework.core.cache.manager.AbsCssCachePool;
import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.redis.CssRedisComponent;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;

import java.util.List;
import java.util.Map;

/**
 * redis缓存池
 * 
 */
public class CssRedisCachePool extends AbsCssCachePool<Map<String, Object>> {

	/**
	 * 读取器
	 */
	protected CssRedisCacheDataReader reader;

	public CssRedisCachePool(ICssCacheManager cacheManager, String poolName, String version, int initialCapacity,
			CssRedisClient redis) {
		super(cacheManager, poolName, version, initialCapacity);
		// Nulls the inherited local stores, since rows and groups are read from Redis rather than
		// held in the pool.
		indexDatas = null;
		groupIndexDatas = null;
		// Uses the reader's two-argument constructor, so keys are built as non-shared with the
		// pool name appended.
		reader = new CssRedisCacheDataReader(poolName, redis);
	}

	public CssRedisCachePool(ICssCacheManager cacheManager, String poolName, String version, int initialCapacity,
			String redis) {
		// Looks up the named client from the CssRedisComponent bean, so the application context
		// must be available when the pool is constructed.
		this(cacheManager, poolName, version, initialCapacity,
				CssEnvInfoHolder.get().getContext().getBean("CssRedisComponent", CssRedisComponent.class)
						.getRedisClient(redis));
	}

	/**
	 * CssException is thrown without a throws clause, so callers of the unsupported methods get an
	 * unchecked exception.
	 */
	private void notSupport() {
		throw new CssException("Redis缓存不支持此操作");
	}

	@Override
	public void putIndexData(Object key, Map<String, Object> value, int timeoutSeconds) {
		notSupport();
	}

	@Override
	public void putIndexDatas(Map<Object, Map<String, Object>> kvs, int timeoutSeconds) {
		notSupport();
	}

	@Override
	public Map<String, Object> getIndexData(Object key) {
		return reader.getIndexData(key);
	}

	@Override
	public Map<Object, Map<String, Object>> getIndexDatas(List<Object> keys) {
		return reader.getIndexDatas(keys);
	}

	@Override
	public Map<String, Object> removeIndexData(Object key) {
		notSupport();
		// Never reached because notSupport always throws; the return only satisfies the method
		// signature.
		return null;
	}

	@Override
	public List<Map<String, Object>> getAllIndexData() {
		notSupport();
		return null;
	}

	@Override
	public int getIndexRowCount() {
		// Reports 0 rather than counting keys in Redis.
		return 0;
	}

	@Override
	public void updateAllIndexDatas(Map<Object, Map<String, Object>> values) {
		notSupport();
	}

	@Override
	public void setGroupIndexData(Object key, List<Map<String, Object>> values, int timeoutSeconds) {
		notSupport();
	}

	@Override
	public List<Map<String, Object>> getGroupIndexData(Object key) {
		// Reads the group stored under the group key form for this pool.
		return reader.getGroupIndexData(key);
	}

	@Override
	public Map<Object, List<Map<String, Object>>> getGroupIndexDatas(List<Object> keys) {
		return reader.getGroupIndexDatas(keys);
	}

	@Override
	public List<Map<String, Object>> removeGroupIndexData(Object key) {
		notSupport();
		return null;
	}

	@Override
	public Map<Object, List<Map<String, Object>>> getAllGroupIndexData() {
		notSupport();
		return null;
	}

	@Override
	public void updateAllGroupIndexDatas(Map<Object, List<Map<String, Object>>> values) {
		notSupport();
	}

	@Override
	public int getGroupIndexCount() {
		// Reports 0 for the same reason as getIndexRowCount.
		return 0;
	}

	@Override
	public void updateAllTreeIndexDatas(Map<Object, List<Map<String, Object>>> values,
			Map<Object, List<String>> keyInfo) {
		notSupport();
	}

}
