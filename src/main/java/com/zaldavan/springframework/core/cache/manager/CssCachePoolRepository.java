package com.zaldavan.springframework.core.cache.manager;

import com.zaldavan.springframework.core.cache.base.ICssCachePool;
import com.zaldavan.springframework.core.common.exception.CssException;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * <b>缓存池容器，主要管理缓存池与缓存管理器的映射关系</b>
 * </p>
 *
 */
public class CssCachePoolRepository {
	/** 所有缓存池对象，Table 2 Pool */
	private Map<String, ICssCachePool> allPools = new ConcurrentHashMap<String, ICssCachePool>();
	/** 所有缓存池，按缓存管理器名称分组，ManagerName:{PoolName 2 Pool} */
	private Map<String, Map<String, ICssCachePool>> managerPools = new ConcurrentHashMap<String, Map<String, ICssCachePool>>();

	/**
	 * 添加缓存池
	 * 
	 * @param managerName 缓存管理器名称
	 * @param pool {@link ICssCachePool}
	 */
	public synchronized void addCachePool(String managerName, ICssCachePool pool) {
		// Pool names are unique across all managers; registering a taken name throws and names the
		// manager that owns it.
		ICssCachePool old = this.allPools.get(pool.getPoolName());
		if (old != null) {
			throw new CssException(String.format("缓存管理器%s的缓存池%s已被缓存管理器%s注册，不允许重复注册", managerName, pool.getPoolName(), old.getCacheManager().getName()));
		}
		this.allPools.put(pool.getPoolName(), pool);
		// putIfAbsent creates the manager's map only once, and the whole method runs under the
		// lock.
		this.managerPools.putIfAbsent(managerName, new ConcurrentHashMap<String, ICssCachePool>());
		this.managerPools.get(managerName).put(pool.getPoolName(), pool);
	}

	/**
	 * 替换缓存池
	 * 
	 * @param managerName 缓存管理器名称
	 * @param pool {@link ICssCachePool}
	 */
	public synchronized void replaceCachePool(String managerName, ICssCachePool pool) {
		ICssCachePool old = this.allPools.get(pool.getPoolName());
		if (old == null) {
			throw new CssException(String.format("缓存管理器%s的缓存池%s不存在，不能替换", managerName, pool.getPoolName()));
		}
		this.allPools.put(pool.getPoolName(), pool);
		// Assumes the manager already has a map; replacing a pool for a manager with no map throws
		// NullPointerException.
		this.managerPools.get(managerName).put(pool.getPoolName(), pool);
	}

	/**
	 * 删除缓存池
	 * 
	 * @param managerName 缓存管理器名称
	 * @param poolName 缓存池名称
	 * @return {@link ICssCachePool}
	 */
	public synchronized ICssCachePool removeCachePool(String managerName, String poolName) {
		// A pool is removed only through its owning manager; an unknown manager leaves allPools
		// untouched and returns null.
		Map<String, ICssCachePool> pools = this.managerPools.get(managerName);
		if (pools != null) {
			pools.remove(poolName);
			return this.allPools.remove(poolName);
		}
		return null;
	}

	/**
	 * 获取缓存池
	 * 
	 * @param poolName 缓存池名称
	 * @return {@link ICssCachePool}
	 */
	public ICssCachePool getCachePool(String poolName) {
		return this.allPools.get(poolName);
	}

	/**
	 * 获取缓存池
	 * 
	 * @param managerName 缓存管理器名称
	 * @param poolName 缓存池名称
	 * @return {@link ICssCachePool}
	 */
	public ICssCachePool getCachePool(String managerName, String poolName) {
		Map<String, ICssCachePool> pools = this.managerPools.get(managerName);
		return pools == null ? null : pools.get(poolName);
	}

	/**
	 * 获取管理器对于的所有缓存池
	 * 
	 * @param managerName 缓存管理器名称
	 * @return {@link Map<String, ICssCachePool>}
	 */
	public Map<String, ICssCachePool> getManagerCachePools(String managerName) {
		Map<String, ICssCachePool> pools = this.managerPools.get(managerName);
		if (pools != null) {
			//不可修改的
			return Collections.unmodifiableMap(pools);
		}
		return null;
	}

	/**
	 * 删除并且返回管理其下面的所有缓存池
	 * 
	 * @param managerName 缓存管理器名称
	 * @return {@link Map<String, ICssCachePool>}
	 */
	public synchronized Map<String, ICssCachePool> removeManagerCachePools(String managerName) {
		Map<String, ICssCachePool> pools = this.managerPools.remove(managerName);
		if (pools != null) {
			// Keeps the global index in step with the removed manager's pools.
			pools.keySet().forEach(this.allPools::remove);
		}
		return pools;
	}

	/**
	 * 清空已注册的缓存池
	 */
	public void clear() {
		// Not synchronized, so it may interleave with a concurrent add.
		this.allPools.clear();
		this.managerPools.clear();
	}

}
