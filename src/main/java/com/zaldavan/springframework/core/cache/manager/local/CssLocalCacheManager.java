/*
 * Builds the in-process cache pools for one cache manager, reading the pool definitions through a
 * database config loader and making, for each definition row, either a map-backed pool or a pool
 * that queries the database on every read. The config data source and the data data source are
 * each resolved on first use and kept in fields. The data DAO is created on the first
 * query-from-DB pool and then shared by all later ones. Both data sources come from the
 * CssPersistenceComponent bean in the context held by CssEnvInfoHolder, so that context must be
 * set before the first lookup.
 */
package com.zaldavan.springframework.core.cache.manager.local;

import com.zaldavan.springframework.core.boot.CssEnvInfoHolder;
import com.zaldavan.springframework.core.cache.base.ICssCachePool;
import com.zaldavan.springframework.core.cache.dao.CssCacheDataDao;
import com.zaldavan.springframework.core.cache.dataloader.AbsCacheConfigInfoLoader;
import com.zaldavan.springframework.core.cache.dataloader.AbsCacheDataLoader;
import com.zaldavan.springframework.core.cache.dataloader.DBCacheConfigInfoLoader;
import com.zaldavan.springframework.core.cache.dataloader.DBCacheDataLoader;
import com.zaldavan.springframework.core.cache.manager.AbsCssCacheManager;
import com.zaldavan.springframework.core.cache.manager.CssCachePoolRepository;
import com.zaldavan.springframework.core.cache.pojo.domain.TxtHcbxxDO;
import com.zaldavan.springframework.core.persistence.CssPersistenceComponent;
import com.zaldavan.springframework.core.persistence.datasource.CssDataSourceProviderType;

import javax.sql.DataSource;

/**
 * 本地缓存管理器提供者
 */
public class CssLocalCacheManager extends AbsCssCacheManager {

    /**
     * 本地缓存配置项实例
     */
    private final CssLocalCacheProperties properties;
    /**
     * 数据库数据源实例
     */
    private DataSource configDs;
    private DataSource dataDs;
    /**
     * 数据库查询数据Dao实例
     */
    private CssCacheDataDao dataDao;

    /**
     * Keeps the properties under their local type as well, since the lazy flag, config table and
     * data source names read here exist only on CssLocalCacheProperties.
     */
    public CssLocalCacheManager(String managerName, CssLocalCacheProperties properties, CssCachePoolRepository poolRepository) {
        super(managerName, properties, poolRepository);
        this.properties = properties;
    }

    @Override
    protected void initCachePoolInfo(ICssCachePool pool, TxtHcbxxDO hcbxx) {
        super.initCachePoolInfo(pool, hcbxx);
        // Runs after the base setup, so the lazy flag from the local properties overrides whatever
        // the base step set; a query-from-DB pool holds no data and is never lazy.
        pool.setLazyLoad(properties.isLazy() && !pool.isQueryFromDb());
    }

    @Override
    public ICssCachePool createCachePool(TxtHcbxxDO hcbxx) {
        String poolName = hcbxx.getTableName();
        // Only "Y", in any letter case, selects database querying; null or any other value gives a
        // map-backed pool.
        if ("Y".equalsIgnoreCase(hcbxx.getQueryFromDb())) {
            // The DAO is built on the first query-from-DB pool and reused, so all such pools of
            // this manager query through one DAO over the data data source.
            if (dataDao == null) {
                dataDao = new CssCacheDataDao(getDataDs());
            }
            return new CssLocalCachePoolFromDb(this, poolName, hcbxx.getVersion(), 2, dataDao);
        }
        return new CssLocalCachePool(this, poolName, hcbxx.getVersion(), 2);
    }

    @Override
    protected AbsCacheConfigInfoLoader createCacheConfigInfoLoader() {
        // The loader reads the pool definitions for cacheName from configTable, which defaults to
        // t_xt_hcbxx, over the config data source.
        return new DBCacheConfigInfoLoader(getConfigDs(), properties.getCacheName(), properties.getConfigTable());
    }

    private DataSource getConfigDs() {
        if (configDs != null) {
            return configDs;
        }
        // The bean is looked up by the name "CssPersistenceComponent", and the provider string is
        // parsed into a provider type (default "css").
        CssPersistenceComponent dsMgr = CssEnvInfoHolder.get().getContext().getBean("CssPersistenceComponent", CssPersistenceComponent.class);
        configDs = dsMgr.getDataSource(properties.getDatasource(), CssDataSourceProviderType.parse(properties.getProvider()));
        return configDs;
    }

    @Override
    protected AbsCacheDataLoader createCacheDataLoader() {
        // Cache rows load from the data data source, which may differ from the config one when
        // dataDs or dataProvider is set.
        return new DBCacheDataLoader(getDataDs());
    }

    private DataSource getDataDs() {
        if (dataDs != null) {
            return dataDs;
        }
        // dataDs and dataProvider override datasource and provider only when non-null.
        String dsName = properties.getDatasource();
        if (properties.getDataDs() != null) {
            dsName = properties.getDataDs();
        }
        String provider = properties.getProvider();
        if (properties.getDataProvider() != null) {
            provider = properties.getDataProvider();
        }
        CssPersistenceComponent dsMgr = CssEnvInfoHolder.get().getContext().getBean("CssPersistenceComponent", CssPersistenceComponent.class);
        // Example: datasource "main", dataDs null and dataProvider "p" resolve to source "main"
        // with provider "p", while the config source stays "main" with provider.
        dataDs = dsMgr.getDataSource(dsName, CssDataSourceProviderType.parse(provider));
        return dataDs;
    }
}
