/*
 * Reads cache entries from Redis through a CssRedisClient. A CssRedisCacheKeyValueUtils built from
 * the pool name turns caller keys into Redis key strings and turns stored strings back into
 * objects. A single row is read as a map under the index key form, and a group is read as a list
 * of maps under the group key form. Bulk row reads use one mGet call, while bulk group reads loop
 * over single group reads. Nothing in this class writes to Redis.
 */
package com.zaldavan.springframework.core.cache.manager.redis;

import com.zaldavan.springframework.core.cache.manager.CssRedisCacheKeyValueUtils;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * redis缓存数据读取
 * 
 */
public class CssRedisCacheDataReader {

	protected final CssRedisClient client;
	protected CssRedisCacheKeyValueUtils kvUtils;

	public CssRedisCacheDataReader(String poolName, CssRedisClient client) {
		// Defaults to a non-shared cache manager with the pool name appended to keys.
		this(poolName, false, true, client);
	}

	public CssRedisCacheDataReader(String poolName, boolean isSharedCacheManager, boolean appendPoolName,
			CssRedisClient client) {
		kvUtils = new CssRedisCacheKeyValueUtils(poolName, isSharedCacheManager, appendPoolName);
		this.client = client;
	}

	public Object stringToValue(String json) {
		return kvUtils.stringToValue(json);
	}

	public String valueToString(Object obj) {
		return kvUtils.valueToString(obj);
	}

	public String getIndexKey(Object key) {
		return kvUtils.getKey(key);
	}

	/**
	 * 分组缓存key
	 */
	public String getGroupKey(Object key) {
		return kvUtils.getGroupKey(key);
	}

	/**
	 * 读单个对象数据
	 */
	public Map<String, Object> getIndexData(Object key) {
		// The cast assumes the stored string decodes to a map; a value of another shape fails with
		// ClassCastException at the caller's use.
		String v = client.get(kvUtils.getKey(key));
		return (Map<String, Object>) kvUtils.stringToValue(v);
	}

	/**
	 * 获取多个key
	 */
	public Map<Object, Map<String, Object>> getIndexDatas(List<Object> keys) {
		Map<Object, Map<String, Object>> map = new HashMap<Object, Map<String, Object>>();
		// Each caller key is converted so that position i of jsonKeys matches position i of keys,
		// for example keys [a, b] become [getKey(a), getKey(b)].
		String[] jsonKeys = new String[keys.size()];// 将key转成json key
		for (int i = 0; i < keys.size(); i++) {
			jsonKeys[i] = kvUtils.getKey(keys.get(i));
		}
		// One mGet fetches every key in a single round trip; the loop below pairs values back to
		// caller keys purely by position. Duplicate caller keys collapse into one HashMap entry.
		List<String> values = client.mGet(jsonKeys);// 获取值
		for (int i = 0; i < values.size(); i++) {
			map.put(keys.get(i), (Map<String, Object>) kvUtils.stringToValue(values.get(i)));// 将原始key，值对应上
		}
		return map;
	}

	/**
	 * 读分组数据
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getGroupIndexData(Object key) {
		// Groups are written by CssRedisLoadCachePool under the group key form.
		String v = client.get(kvUtils.getGroupKey(key));
		return (List<Map<String, Object>>) kvUtils.stringToValue(v);
	}

	/**
	 * 按分组key读取分组数据
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getDmcsGroupIndexData(Object key) {
		// Reads under the group key form, the same entry as getGroupIndexData.
		String v = client.get(kvUtils.getGroupKey(key));
		return (List<Map<String, Object>>) kvUtils.stringToValue(v);
	}

	/**
	 * Unlike getIndexDatas, this issues one get per key, and keys whose group reads as null are
	 * left out of the result.
	 */
	public Map<Object, List<Map<String, Object>>> getGroupIndexDatas(List<Object> keys) {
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
