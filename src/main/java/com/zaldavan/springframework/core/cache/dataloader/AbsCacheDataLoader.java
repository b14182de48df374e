package com.zaldavan.springframework.core.cache.dataloader;

import com.zaldavan.springframework.core.cache.base.ICssCachePool;

/**
 * 缓存数据加载器
 */
public abstract class AbsCacheDataLoader {

    /**
     * 加载缓存池数据
     * @param cachePool
     */
    public abstract void loadPoolData(ICssCachePool cachePool);
}
