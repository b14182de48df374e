/*
 * Cache manager whose pools read table data from Redis on demand instead of holding loaded data.
 * Table configuration comes from a config table in a database unless nodb is set, in which case
 * pool initialisation is skipped and no config loader is created. Each pool is created from a
 * TxtHcbxxDO's table name and version. When the properties mark the cache as dynamic, every pool
 * shares one Caffeine cache and is wrapped as a CssRedisCachePoolProxy. The data loader does
 * nothing because the pools fetch from Redis at read time.
 */
package com.zaldavan.springframework.core.cache.manager.redis;

import com.zaldavan.springframework.core.boot.CssEnvInfoHolder;
import com.zaldavan.springframework.core.cache.base.ICssCachePool;
import com.zaldavan.springframework.core.cache.dataloader.AbsCacheConfigInfoLoader;
import com.zaldavan.springframework.core.cache.dataloader.AbsCacheDataLoader;
import com.zaldavan.springframework.core.cache.dataloader.DBCacheConfigInfoLoader;
import com.zaldavan.springframework.core.cache.manager.AbsCssCacheManager;
import com.zaldavan.springframework.core.cache.manager.CssCachePoolRepository;
import com.zaldavan.springframework.core.cache.pojo.domain.TxtHcbxxDO;
import com.zaldavan.springframework.core.common.map.CssHashKey;
import com.zaldavan.springframework.core.persistence.CssPersistenceComponent;
import com.zaldavan.springframework.core.persistence.datasource.CssDataSourceProviderType;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import javax.sql.DataSource;

/**
 * redis缓存
 * 
 */
public class CssRedisCacheManager extends AbsCssCacheManager {

	private final CssRedisCacheProperties properties;
	private DataSource configDs;
	private boolean nodb;
	/**
	 * One local cache shared by every pool this manager creates; it stays null unless dynamic is
	 * set, and createCachePool chooses the pool type by checking it.
	 */
	private Cache<CssHashKey, Object> cache;

	/**
	 * 构造函数
	 * 
	 * @param nodb 是否不读数据库缓存
	 */
	public CssRedisCacheManager(String managerName, CssRedisCacheProperties properties,
			CssCachePoolRepository poolRepository, boolean nodb) {
		super(managerName, properties, poolRepository);
		this.properties = properties;
		this.nodb = nodb;
		if (this.properties.isDynamic()) {
			// Soft values let the garbage collector reclaim entries under memory pressure; no size
			// limit or expiry is set, so entries otherwise stay until collected.
			cache = Caffeine.newBuilder().softValues().build();
		}
	}

	/**
	 * 如果根据参数不从数据库中读取，则啥也不做
	 */
	@Override
	protected void initCachePools(boolean refresh) {
		// With nodb, super.initCachePools is not called, so no pools are built from database
		// configuration here.
		if (!nodb) {
			super.initCachePools(refresh);
		}
	}

	/**
	 * 创建缓存池
	 */
	@Override
	public ICssCachePool createCachePool(TxtHcbxxDO hcbxx) {
		if (cache != null) {
			// Initial capacity is fixed at 2. properties.getRedis() is the client name, which the
			// pool resolves to a client bean.
			return new CssRedisCachePoolProxy(this, hcbxx.getTableName(), hcbxx.getVersion(),
					2, properties.getRedis(), cache);
		} else {
			return new CssRedisCachePool(this, hcbxx.getTableName(), hcbxx.getVersion(),
					2, properties.getRedis());
		}
	}

	/**
	 * 创建缓存配置信息加载器，从配置库中加载表配置信息；不读数据库时返回null
	 */
	@Override
	protected AbsCacheConfigInfoLoader createCacheConfigInfoLoader() {
		if (nodb) {
			return null;
		}
		return new DBCacheConfigInfoLoader(getConfigDs(), properties.getCacheName(), properties.getConfigTable());
	}

	/**
	 * Resolves the config datasource on first use and keeps it for later calls. It looks up the
	 * CssPersistenceComponent bean from the application context, and the provider string ("css" by
	 * default) is parsed into a CssDataSourceProviderType.
	 */
	private DataSource getConfigDs() {
		if (configDs != null) {
			return configDs;
		}
		CssPersistenceComponent dsMgr = CssEnvInfoHolder.get().getContext().getBean("CssPersistenceComponent",
				CssPersistenceComponent.class);
		configDs = dsMgr.getDataSource(properties.getDatasource(),
				CssDataSourceProviderType.parse(properties.getProvider()));
		return configDs;
	}

	/**
	 * 获取缓存数据的装载器，这里不装载任何数据
	 */
	@Override
	protected AbsCacheDataLoader createCacheDataLoader() {
		// An empty loader suffices because pools read Redis on each get and keep no preloaded
		// data.
		return new AbsCacheDataLoader() {

			//重写loadPoolData啥也不做
			@Override
			public void loadPoolData(ICssCachePool pool) {
			}
		};
	}

}
