package com.zaldavan.springframework.core.cache.manager;

import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.common.map.CssHashKey;
import com.zaldavan.springframework.core.common.map.CssMultiKeyMap;
import com.zaldavan.springframework.utils.CssJsonUtils;

import java.util.LinkedList;

/**
 * <p>
 * <b>CssRedisCache缓存池的Key和Value的存取方式</b>
 * </p>
 * 
 */
public class CssRedisCacheKeyValueUtils {
	/** 缓存池名称 */
	private final String poolName;
	/** 缓存管理器与缓存池名称是否相同，True-不相同，False-相同 */
	private final boolean isSharedCacheManager;
	/** 存取与获取缓存池的key是否追加缓存池名称作为前缀，True-是，False-否 */
	private final boolean appendPoolName;

	/**
	 * CssRedisCacheKeyValueUtils构造函数
	 * 
	 * @param poolName 缓存池名称
	 * @param isSharedCacheManager 缓存管理器与缓存池名称是否相同
	 * @param appendPoolName 存取与获取缓存池的key是否追加缓存池名称作为前缀
	 */
	public CssRedisCacheKeyValueUtils(String poolName, boolean isSharedCacheManager, boolean appendPoolName) {
		this.poolName = poolName;
		this.isSharedCacheManager = isSharedCacheManager;
		this.appendPoolName = appendPoolName;
	}

	/**
	 * 获取存入和获取Redis的一级Key
	 * 
	 * @param key 原始key值
	 * @return Redis的一级Key
	 * @throws CssException
	 */
	public String getKey(Object key) throws CssException {
		return getKey(key, "$$");
	}

	/**
	 * 获取存入和获取Redis的GroupKey
	 * 
	 * @param key 原始key值
	 * @return Redis的GroupKey
	 * @throws CssException
	 */
	public String getGroupKey(Object key) throws CssException {
		return getKey(key, "$g$");
	}

	/**
	 * 获取存入和获取Redis的一级Key
	 * 
	 * @param key 原始key值
	 * @param poolSpilt 缓存池名称与key值的分隔符
	 * @return Redis的一级Key
	 * @throws CssException
	 */
	public String getKey(Object key, String poolSpilt) {
		// Composite keys are serialised by their keys() value, so equal composites give the same
		// Redis key.
		if (key instanceof CssHashKey) {//复合主键特殊转换
			key = ((CssHashKey) key).keys();
		}
		// For a shared manager the JSON key alone is used, with no pool prefix, even if
		// appendPoolName is set.
		if (this.isSharedCacheManager) {
			return CssJsonUtils.toJson(key);
		} else if (appendPoolName) {
			// Example: pool "T" with key 5 gives "T$$5", and as a group key gives "T$g$5".
			return poolName + poolSpilt + CssJsonUtils.toJson(key);
		} else {
			return CssJsonUtils.toJson(key);
		}

	}

	/**
	 * 通过value原始对象转成Redis存储的对象
	 * 
	 * @param value 原始Value
	 * @return 存储在Redis的值对象
	 * @throws CssException
	 */
	public String valueToString(Object value) throws CssException {
		return CssJsonUtils.toJson(value);
	}

	/**
	 * 通过Redis中存储的对象生成原始对象
	 * 
	 * @param str Redis中存储的对象
	 * @return 原始对象
	 * @throws CssException
	 */
	public Object stringToValue(String str) throws CssException {
		if (str == null) {
			return null;
		}
		// An empty string maps to 'a', so it falls through to plain Object parsing.
		char ch = str.length() > 0 ? str.charAt(0) : 'a';
		if (ch == '{') {//enum,Map,pojo
			// JSON objects always come back as CssMultiKeyMap, not as their original class.
			return CssJsonUtils.toObject(str, CssMultiKeyMap.class);
		}
		if (ch == '[') {//List
			// JSON arrays come back as a LinkedList of CssMultiKeyMap.
			return CssJsonUtils.toList(str, LinkedList.class, CssMultiKeyMap.class);
		}
		//基本数据类型
		return CssJsonUtils.toObject(str, Object.class);
	}
}
