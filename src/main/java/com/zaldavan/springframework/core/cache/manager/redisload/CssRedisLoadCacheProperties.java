/*
 * Holds the settings of a Redis-load cache manager: the cache name, the datasource, provider and
 * table that hold its configuration, and the name of the Redis service to use. It can also name a
 * separate datasource and provider for reading data. Leaving either null makes the manager reuse
 * the configuration datasource or provider.
 */
package com.zaldavan.springframework.core.cache.manager.redisload;

import com.zaldavan.springframework.core.cache.base.ICssCacheManager;
import com.zaldavan.springframework.core.cache.manager.AbsCssCacheProperties;

public class CssRedisLoadCacheProperties extends AbsCssCacheProperties
{
    public CssRedisLoadCacheProperties(ICssCacheManager.CssCacheManagerType type)
    {
        // The manager type is passed to the base properties class, which keeps it.
        super(type);
    }

    // 缓存名称
    private String cacheName;
    // 配置表所在数据源
    private String datasource;
    // 配置所在数据源类型，默认是css
    private String provider = "css";
    // 配置所在表
    private String configTable = "t_xt_hcbxx";
    // 所使用的Redis服务
    private String redis;
    // 数据获取所在数据源，可以单独指定；若为空则使用和配置表相同的数据源
    private String dataDs;
    // 数据源所在的数据源类型，可以单独指定；若为空则使用和配置表相同的数据源类型
    private String dataProvider;
    
    public String getCacheName()
    {
        return cacheName;
    }
    
    public void setCacheName(String cacheName)
    {
        this.cacheName = cacheName;
    }
    
    public String getDatasource()
    {
        return datasource;
    }
    
    public void setDatasource(String datasource)
    {
        this.datasource = datasource;
    }
    
    public String getProvider()
    {
        return provider;
    }
    
    public void setProvider(String provider)
    {
        this.provider = provider;
    }
    
    public String getConfigTable()
    {
        return configTable;
    }
    
    public void setConfigTable(String configTable)
    {
        this.configTable = configTable;
    }
    
    public String getRedis()
    {
        return redis;
    }
    
    public void setRedis(String redis)
    {
        this.redis = redis;
    }
    
    public String getDataDs()
    {
        // Null means the manager uses datasource instead; any non-null value, including an empty
        // string, replaces it.
        return dataDs;
    }
    
    public void setDataDs(String dataDs)
    {
        this.dataDs = dataDs;
    }
    
    public String getDataProvider()
    {
        // Null means the manager uses provider instead, which itself defaults to "css".
        return dataProvider;
    }
    
    public void setDataProvider(String dataProvider)
    {
        this.dataProvider = dataProvider;
    }
}
