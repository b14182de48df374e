/*
 * Binds everything under the css prefix: each css.cache.<manager> entry becomes a flat map of
 * string settings keyed by manager name, and css.cache-common.* fills a single
 * CssCacheCommonProperties object.
 */
package com.zaldavan.springframework.core.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * css.cache.<manager>.* 的缓存管理器配置与 css.cache-common.* 的公共配置
 */
@ConfigurationProperties(prefix = "css")
public class CssCacheAllProperties {

	/**
	 * Insertion-ordered, so iterating managers follows the order their entries were put; setCache
	 * replaces the whole map.
	 */
	private Map<String, Map<String, String>> cache = new LinkedHashMap<>();

	private CssCacheCommonProperties cacheCommon = new CssCacheCommonProperties();

	public Map<String, Map<String, String>> getCache() {
		return cache;
	}

	public void setCache(Map<String, Map<String, String>> cache) {
		this.cache = cache;
	}

	public CssCacheCommonProperties getCacheCommon() {
		return cacheCommon;
	}

	public void setCacheCommon(CssCacheCommonProperties cacheCommon) {
		this.cacheCommon = cacheCommon;
	}
}
