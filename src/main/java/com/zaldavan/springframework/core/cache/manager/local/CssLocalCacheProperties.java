package com.zaldavan.springframework.core.cache.manager.local;

import com.zaldavan.springframework.core.cache.base.ICssCacheManager;
import com.zaldavan.springframework.core.cache.manager.AbsCssCacheProperties;

/**
 * 进程内Jvm堆本地缓存配置项
 */
public class CssLocalCacheProperties extends AbsCssCacheProperties {

    /**
     * 此项配置的缓存管理器的缓存名
     */
    private String cacheName;

    /**
     * 缓存配置项对应的数据库数据源配置名称
     */
    private String datasource;

    /**
     * 缓存配置对应数据源使用的库连接池类型，默认为css类型
     */
    private String provider = "css";

    /**
     * 缓存数据存储的数据源配置名称，当缓存数据表与配置表不在同一个数据源名时，使用此项配置
     */
    private String dataDs;
    /**
     * 缓存数据存储的数据源使用的库连接池类型，为空时使用provider
     */
    private String dataProvider;

    /**
     * 设置是否是延迟到用户访问时执行缓存初始化，默认为否
     */
    private boolean lazy;

    /**
     * 缓存地址等信息的配置表名
     */
    private String configTable = "t_xt_hcbxx";

    /**
     * 构造函数
     *
     * @param cacheMgrType 缓存管理器类型
     */
    public CssLocalCacheProperties(ICssCacheManager.CssCacheManagerType cacheMgrType) {
        // The manager type is passed to the superclass unchanged.
        super(cacheMgrType);
    }

    /**
     * 获取此项配置的缓存管理器的缓存名
     *
     * @return 此项配置的缓存管理器的缓存名
     */
    public String getCacheName() {
        return cacheName;
    }

    /**
     * 设置此项配置的缓存管理器的缓存名
     *
     * @param cacheName 此项配置的缓存管理器的缓存名
     */
    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    /**
     * 获取缓存配置项对应的数据库数据源配置名称
     *
     * @return 缓存配置项对应的数据库数据源配置名称
     */
    public String getDatasource() {
        // Used for the config table, and also for cached data when dataDs is null.
        return datasource;
    }

    /**
     * 设置缓存配置项对应的数据库数据源配置名称
     *
     * @param datasource 缓存配置项对应的数据库数据源配置名称
     */
    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    /**
     * 获取缓存配置对应数据源使用的库连接池类型
     *
     * @return 缓存配置对应数据源使用的库连接池类型
     */
    public String getProvider() {
        // Parsed into a provider type when the config data source is resolved; it also applies to
        // the data source only when dataProvider is null.
        return provider;
    }

    /**
     * 设置缓存配置对应数据源使用的库连接池类型
     *
     * @param provider 缓存配置对应数据源使用的库连接池类型
     */
    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * 获取当缓存数据表与配置表不在同一个数据源名时配置的数据库数据源配置名称
     *
     * @return 当缓存数据表与配置表不在同一个数据源名时配置的数据库数据源配置名称
     */
    public String getDataDs() {
        // Null means cached data is read from the same data source as the config table.
        return dataDs;
    }

    /**
     * 设置当缓存数据表与配置表不在同一个数据源名时配置的数据库数据源配置名称
     *
     * @param dataDs 当缓存数据表与配置表不在同一个数据源名时配置的数据库数据源配置名称
     */
    public void setDataDs(String dataDs) {
        this.dataDs = dataDs;
    }

    /**
     * 获取缓存数据存储对应数据源使用的库连接池类型
     *
     * @return 缓存数据存储对应数据源使用的库连接池类型
     */
    public String getDataProvider() {
        // Null unless set, so the data source then uses provider.
        return dataProvider;
    }

    /**
     * 设置缓存数据存储对应数据源使用的库连接池类型
     *
     * @param dataProvider 缓存数据存储对应数据源使用的库连接池类型
     */
    public void setDataProvider(String dataProvider) {
        this.dataProvider = dataProvider;
    }

    /**
     * 获取是否延迟到用户访问时执行缓存初始化
     *
     * @return 是否延迟到用户访问时执行缓存初始化
     */
    public boolean isLazy() {
        // When true, the manager marks every pool it initializes as lazy-loaded.
        return lazy;
    }

    /**
     * 设置是否延迟到用户访问时执行缓存初始化
     *
     * @param lazy 是否延迟到用户访问时执行缓存初始化
     */
    public void setLazy(boolean lazy) {
        this.lazy = lazy;
    }

    /**
     * 获取缓存地址等信息的配置表名
     *
     * @return 缓存地址等信息的配置表名
     */
    public String getConfigTable() {
        // Defaults to t_xt_hcbxx and is passed with the cache name to the database config loader.
        return configTable;
    }

    /**
     * 设置缓存地址等信息的配置表名
     *
     * @param configTable 缓存地址等信息的配置表名
     */
    public void setConfigTable(String configTable) {
        this.configTable = configTable;
    }
}
