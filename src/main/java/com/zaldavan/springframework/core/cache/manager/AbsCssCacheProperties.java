/*
 * Stores the manager type fixed at construction; AbsCssCacheManager.getType reads it, and concrete
 * property classes extend this one.
 */
package com.zaldavan.springframework.core.cache.manager;

import com.zaldavan.springframework.core.cache.base.ICssCacheManager;

/**
 * <p>
 * <b>缓存管理器对于的配置属性</b>
 * </p>
 *
 */
public abstract class AbsCssCacheProperties {
	/** 缓存管理器类型 */
	protected final ICssCacheManager.CssCacheManagerType type;

	public AbsCssCacheProperties(ICssCacheManager.CssCacheManagerType type) {
		this.type = type;
	}

	/**
	 * 获取缓存管理器类型
	 * 
	 * @return {@link ICssCacheManager.CssCacheManagerType}
	 */
	public ICssCacheManager.CssCacheManagerType getType() {
		return type;
	}

}
