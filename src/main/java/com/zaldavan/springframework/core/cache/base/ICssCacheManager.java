/*
 * Declares the contract a cache manager implements: a lifecycle of start and stop, a registry of
 * named cache pools, creating pools from configuration rows, and loading or refreshing pool data.
 * CssCacheManagerType names the three kinds of manager and turns a configuration string into one
 * of them.
 */
package com.zaldavan.springframework.core.cache.base;

import com.zaldavan.springframework.core.cache.pojo.domain.TxtHcbxxDO;
import com.zaldavan.springframework.core.common.exception.CssException;

import java.util.Map;

/**
 * 缓存管理器接口
 */
public interface ICssCacheManager {

    enum CssCacheManagerType{
        Local,Redis,RedisLoad;
        /**
         * Matching ignores case, so "redis" and "REDIS" both give Redis. Null or any other text
         * falls through to the CssException, which includes the given value in its message.
         */
        public static CssCacheManagerType parse(String type){
            if("Local".equalsIgnoreCase(type)){
                return Local;
            }else if("Redis".equalsIgnoreCase(type)){
                return Redis;
            }else if("RedisLoad".equalsIgnoreCase(type)){
                return RedisLoad;
            }else{
                throw new CssException("不支持的缓存管理器类型："+type);
            }
        }
    }
    /**
     * 获取缓存管理器类型
     * @return
     */
    CssCacheManagerType getType();
    /**
     * 缓存管理器名称
     * @return
     */
    String getName();
    /**
     * 开始运行
     */
    void start();

    /**
     * 停止运行
     */
    void stop();

    /**
     * 注册缓存池
     * @param cachePool
     * overwrite-是否强制覆盖已经存在的缓存池
     */
    void registerCachePool(ICssCachePool cachePool, boolean overwrite);

    /**
     * 取消注册缓存池
     * @param poolName
     */
    void unRegisterCachePool(String poolName);
    /**
     * 获取注册的缓存池
     * @param poolName
     * @return
     */
    ICssCachePool getCachePool(String poolName);

    /**
     * 获取管理器上注册的所有缓存池
     * @return
     */
    Map<String,ICssCachePool> getAllCachePool();

    /**
     * 根据缓存配置信息创建缓存池
     * @param configInfo
     * @return
     */
    ICssCachePool createCachePool(TxtHcbxxDO configInfo);

    /**
     * 加载缓存数据
     * @param cachePool
     */
    void loadCacheData(final ICssCachePool cachePool);

    /**
     * 刷新所有缓存数据
     */
    void refresh();

}
