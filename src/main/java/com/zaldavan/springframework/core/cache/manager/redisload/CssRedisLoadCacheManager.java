/*
 * Builds cache pools that write table rows loaded from a database into Redis instead of keeping
 * them in local maps. The constructor takes the CssRedisComponent bean from the context held by
 * CssEnvInfoHolder and gets the Redis client named by the properties. That one client goes into
 * the manager's CacheManagerMetadata and into every pool built by createCachePool. Each pool that
 * is initialised or refreshed is also recorded in that metadata by name and version. The loaders
 * for the config table and for the data resolve their DataSources on first use and keep them in
 * fields for later calls.
 */
package com.zaldavan.springframework.core.cache.manager.redisload;

import com.zaldavan.springframework.core.boot.CssEnvInfoHolder;
import com.zaldavan.springframework.core.cache.base.ICssCachePool;
import com.zaldavan.springframework.core.cache.dataloader.AbsCacheConfigInfoLoader;
import com.zaldavan.springframework.core.cache.dataloader.AbsCacheDataLoader;
import com.zaldavan.springframework.core.cache.dataloader.DBCacheConfigInfoLoader;
import com.zaldavan.springframework.core.cache.dataloader.DBCacheDataLoader;
import com.zaldavan.springframework.core.cache.manager.AbsCssCacheManager;
import com.zaldavan.springframework.core.cache.manager.CssCachePoolRepository;
import com.zaldavan.springframework.core.cache.manager.redisload.metadata.CacheManagerMetadata;
import com.zaldavan.springframework.core.cache.pojo.domain.TxtHcbxxDO;
import com.zaldavan.springframework.core.persistence.CssPersistenceComponent;
import com.zaldavan.springframework.core.persistence.datasource.CssDataSourceProviderType;
import com.zaldavan.springframework.core.redis.CssRedisComponent;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;

import javax.sql.DataSource;

/**
 * @Description: Redis缓存管理器，缓存数据从数据库加载后写入Redis。
 */
public class CssRedisLoadCacheManager extends AbsCssCacheManager
{
    private final CssRedisLoadCacheProperties properties;
    private DataSource configDs;
    private DataSource dataDs;
    /**
     * Shared with each pool through the same client, so the manager and pool metadata write to one
     * Redis service.
     */
    private CacheManagerMetadata managerMetadata;
    private CssRedisClient client;
    
    public CssRedisLoadCacheManager(String managerName, CssRedisLoadCacheProperties properties,
            CssCachePoolRepository poolRepository)
    {
        super(managerName, properties, poolRepository);
        this.properties = properties;
        // The application context must already be reachable through CssEnvInfoHolder when a
        // manager is constructed, because the Redis lookup runs here rather than on first use.
        CssRedisComponent mgr = CssEnvInfoHolder.get().getContext().getBean("CssRedisComponent",
                CssRedisComponent.class);
        this.client = mgr.getRedisClient(this.properties.getRedis());
        this.managerMetadata = new CacheManagerMetadata(this.client);
    }
    
    @Override
    protected ICssCachePool initCachePool(TxtHcbxxDO hcbxx, boolean refresh)
    {
        ICssCachePool pool = super.initCachePool(hcbxx, refresh);
        // Runs after the base class has built the pool, on first load and on refresh alike, so the
        // metadata always holds the version the pool reports at that moment.
        this.managerMetadata.addCachePool(pool.getPoolName(), pool.getVersion());
        return pool;
    }
    
    // Redis的缓存池不注册
    @Override
    public void registerCachePool(ICssCachePool pool, boolean refresh)
    {
    }
    
    @Override
    public ICssCachePool createCachePool(TxtHcbxxDO hcbxx)
    {
        // A small fixed initial capacity is enough here because the pool sets the base class's
        // indexDatas and groupIndexDatas to null right after construction.
        return new CssRedisLoadCachePool(this, hcbxx.getTableName(), hcbxx.getVersion(), 2, this.client);
    }

    @Override
    protected AbsCacheConfigInfoLoader createCacheConfigInfoLoader()
    {
        // Reads configuration rows for this cache name from the table given by configTable, which
        // defaults to t_xt_hcbxx.
        return new DBCacheConfigInfoLoader(this.getConfigDs(), this.properties.getCacheName(), this.properties.getConfigTable());
    }
    
    private DataSource getConfigDs()
    {
        if (this.configDs != null)
        {
            return this.configDs;
        }
        CssPersistenceComponent dsMgr = CssEnvInfoHolder.get().getContext()
                .getBean("CssPersistenceComponent", CssPersistenceComponent.class);
        // The provider string is parsed into a CssDataSourceProviderType; when it is not set it
        // keeps its default of "css".
        this.configDs = dsMgr.getDataSource(this.properties.getDatasource(),
                CssDataSourceProviderType.parse(this.properties.getProvider()));
        return this.configDs;
    }
    
    @Override
    protected AbsCacheDataLoader createCacheDataLoader()
    {
        return new DBCacheDataLoader(this.getDataDs());
    }
    
    /**
     * Uses dataDs and dataProvider when they are non-null, otherwise the configuration table's
     * datasource and provider.
     */
    private DataSource getDataDs()
    {
        if (this.dataDs != null)
        {
            return this.dataDs;
        }
        String dsName = properties.getDatasource();
        // Only null counts as unset, so an empty string still replaces the config datasource. For
        // example, datasource "cfg", provider "css", dataDs null and dataProvider "p2" give
        // datasource "cfg" with provider "p2".
        if (properties.getDataDs() != null)
        {
            dsName = properties.getDataDs();
        }
        String provider = properties.getProvider();
        if (properties.getDataProvider() != null)
        {
            provider = properties.getDataProvider();
        }
        CssPersistenceComponent dsMgr = CssEnvInfoHolder.get().getContext()
                .getBean("CssPersistenceComponent", CssPersistenceComponent.class);
        this.dataDs = dsMgr.getDataSource(dsName, CssDataSourceProviderType.parse(provider));
        return this.dataDs;
    }
}
