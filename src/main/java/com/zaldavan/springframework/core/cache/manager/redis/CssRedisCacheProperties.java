/*
 * Holds the settings of the Redis cache manager: the Redis client name pools read from, where
 * table configuration comes from (datasource, provider, config table and cache name), and whether
 * pools share a local cache. The defaults are provider "css", config table "t_xt_hcbxx" and
 * dynamic false.
 */
package com.zaldavan.springframework.core.cache.manager.redis;

import com.zaldavan.springframework.core.cache.base.ICssCacheManager;
import com.zaldavan.springframework.core.cache.manager.AbsCssCacheProperties;

/**
 * redis缓存属性
 * 
 */
public class CssRedisCacheProperties extends AbsCssCacheProperties {
	private String cacheName;//缓存名称
	private String datasource;//数据源
	/**
	 * Parsed by CssDataSourceProviderType.parse when the manager resolves its config datasource.
	 */
	private String provider = "css";//数据源提供者
	private String configTable = "t_xt_hcbxx";//在配置库中的缓存配置表名
	/**
	 * Name of the Redis client passed to each pool the manager creates.
	 */
	private String redis;//redis
	/**
	 * Read only in the manager's constructor, so changing it afterwards does not affect a manager
	 * that already exists.
	 */
	private boolean dynamic = false;//是否使用动态缓存

	/**
	 * 构造函数
	 */
	public CssRedisCacheProperties(ICssCacheManager.CssCacheManagerType type) {
		super(type);
	}

	public String getCacheName() {
		return cacheName;
	}

	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}

	public String getDatasource() {
		return datasource;
	}

	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getConfigTable() {
		return configTable;
	}

	public void setConfigTable(String configTable) {
		this.configTable = configTable;
	}

	public String getRedis() {
		return redis;
	}

	public void setRedis(String redis) {
		this.redis = redis;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

}
