/*
 * Builds, refreshes and tears down the cache pools of one named manager, and records them in a
 * repository that other managers share. start() first gets both loaders from the subclass
 * factories, then calls initCachePools(false); refresh() needs those loaders, so it only works
 * after start(). initCachePools turns each configuration row into a pool through initCachePool,
 * working in parallel. Each pool is configured, loaded unless it is lazy or DB-backed, and
 * registered under managerName. On refresh, pools whose names no longer match a row's table name
 * are unregistered. stop() removes every pool of this manager from the repository and empties each
 * one.
 */
package com.zaldavan.springframework.core.cache.manager;

import com.zaldavan.springframework.core.cache.base.ICssCacheManager;
import com.zaldavan.springframework.core.cache.base.ICssCachePool;
import com.zaldavan.springframework.core.cache.dataloader.AbsCacheConfigInfoLoader;
import com.zaldavan.springframework.core.cache.dataloader.AbsCacheDataLoader;
import com.zaldavan.springframework.core.cache.pojo.domain.TxtHcbxxDO;
import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.utils.CssCommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;

/**
 * <p>
 * <b>缓存管理器的抽象实现类</b>
 * </p>
 *
 */
public abstract class AbsCssCacheManager implements ICssCacheManager {
	/** 日志管理器 */
	private static final CssLogger log = CssLogger.getLogger(AbsCssCacheManager.class);
	/** 缓存管理器名称 */
	protected final String managerName;
	/** 缓存池库容器 */
	protected CssCachePoolRepository poolRepository;
	/** 缓存管理器配置属性 */
	protected AbsCssCacheProperties properties;
	/** 缓存配置数据加载对象 */
	protected AbsCacheConfigInfoLoader configInfoLoader;
	/** 缓存池数据加载对象 */
	protected AbsCacheDataLoader cacheDataLoader;

	public AbsCssCacheManager(String managerName, AbsCssCacheProperties properties, CssCachePoolRepository poolRepository) {
		this.managerName = managerName;
		this.properties = properties;
		this.poolRepository = poolRepository;
	}

	/** 创建缓存配置加载对象 */
	protected abstract AbsCacheConfigInfoLoader createCacheConfigInfoLoader();

	/** 创建缓存数据加载对象 */
	protected abstract AbsCacheDataLoader createCacheDataLoader();

	@Override
	public void start() {
		// The loaders must exist before initCachePools runs, because it reads from both.
		this.configInfoLoader = createCacheConfigInfoLoader();
		this.cacheDataLoader = createCacheDataLoader();
		initCachePools(false);
	}

	/**
	 * 初始化缓存池
	 * 
	 * @param refresh 是否刷新调用，True-是，False-否
	 */
	protected void initCachePools(final boolean refresh) {
		ForkJoinPool fjp = null;
		try {
			// A null or empty list creates no pools; on refresh it also leads to every registered
			// pool of this manager being removed below.
			List<TxtHcbxxDO> hcbxxList = this.configInfoLoader.queryConfigInfos();
			if (hcbxxList != null && hcbxxList.size() > 0) {
				// The parallel stream is started from a task in this dedicated pool, so its work
				// runs here (processors + 1 threads) rather than in the common pool.
				fjp = new ForkJoinPool(Runtime.getRuntime().availableProcessors() + 1);
				// The latch counts one per row, and countDown sits in finally, so a row that
				// throws still counts and await cannot hang on it.
				CountDownLatch latch = new CountDownLatch(hcbxxList.size());
				fjp.execute(() -> hcbxxList.parallelStream().forEach(hcbxx -> {
					try {
						initCachePool(hcbxx, refresh);
					} catch (Exception e) {
						// A failure in one pool is logged and swallowed, so the other rows still
						// load and the failure never reaches the outer catch.
						log.error(e, String.format("缓存管理器%s初始化%s缓存池%s时出错", this.managerName, hcbxx.getCacheName(), hcbxx.getTableName()));
					} finally {
						latch.countDown();
					}
				}));
				latch.await();
			}
			// Removal compares registered pool names with configured table names; for example,
			// pools A, B and C with rows for A and C unregister B.
			if (refresh) {//刷新时，从缓存中删除无效的缓存池
				Map<String, ICssCachePool> allCachePool = this.getAllCachePool();
				if (allCachePool != null && allCachePool.size() > 0) {
					// The stale pools are gathered first and unregistered after the scan, so the
					// map being iterated is not changed during the scan.
					List<ICssCachePool> clearPools = new ArrayList<ICssCachePool>();
					if (hcbxxList == null || hcbxxList.isEmpty()) {
						clearPools.addAll(allCachePool.values());
					} else {
						//查询所有配置表的缓存池名称
						List<String> hcbxxNames = new ArrayList<>();
						hcbxxList.forEach(hcbxx -> {
							hcbxxNames.add(hcbxx.getTableName());
						});
						allCachePool.forEach((poolName, pool) -> {
							if (!hcbxxNames.contains(poolName)) {
								clearPools.add(pool);
							}
						});
					}
					//从缓存中删除无效的缓存池
					clearPools.forEach((pool) -> {
						unRegisterCachePool(pool.getPoolName());
					});
				}
			}
		} catch (Exception e) {
			// Loader query errors, interruption of await, and unregistration errors all end up
			// here; errors from a single pool do not.
			throw new CssException("缓存管理器" + this.managerName + "初始化缓存池时出错", e);
		} finally {
			if (fjp != null) {
				// The worker pool is shut down on every path, including after an exception.
				fjp.shutdown();
			}
		}
	}

	/**
	 * 创建缓存池与数据加载
	 * 
	 * @param hcbxx 缓存配置表
	 * @param refresh 是否刷新调用，True-是，False-否
	 * @return {@link ICssCachePool}
	 */
	protected ICssCachePool initCachePool(TxtHcbxxDO hcbxx, boolean refresh) {
		// On refresh, an existing pool whose version equals the row's version is returned as it
		// stands: it is not rebuilt, reloaded or registered again.
		if (refresh) {//刷新时，且缓存池版本无变化，就不重新加载数据
			// The lookup covers all managers in the repository, not only this one.
			ICssCachePool pool = getCachePool(hcbxx.getTableName());
			if (pool != null && pool.getVersion().equals(hcbxx.getVersion())) {
				log.debug("缓存池" + pool.getPoolName() + "版本为" + pool.getVersion() + "未发生变化，不重新加载数据");
				return pool;
			}
		}
		ICssCachePool pool = createCachePool(hcbxx);
		//初始化缓存池信息
		initCachePoolInfo(pool, hcbxx);
		// lazyLoad is not set by initCachePoolInfo, so its value comes from the pool as created.
		// Lazy and DB-backed pools are registered without data.
		if (pool.isLazyLoad()) {
			log.info("缓存池" + pool.getPoolName() + "延迟加载数据");
		} else if (pool.isQueryFromDb()) {//不缓存,实时从DB中查询最新数据
			log.warn("缓存池" + pool.getPoolName() + "配置为实时从DB查询数据，跳过加载数据");
		} else {
			loadCacheData(pool);
		}
		// Registration happens only after loading, so a pool whose load throws is never
		// registered.
		registerCachePool(pool, refresh);
		return pool;
	}

	/**
	 * 初始化缓存池信息
	 * 
	 * @param pool 缓存池
	 * @param hcbxx 缓存配置表信息
	 */
	protected void initCachePoolInfo(ICssCachePool pool, TxtHcbxxDO hcbxx) {
		// Only "Y" in any case turns on DB querying; null or any other value turns it off.
		pool.setQueryFromDb("Y".equalsIgnoreCase(hcbxx.getQueryFromDb()));
		pool.setQuerySql(hcbxx.getDataQuerySql());
		pool.setVersion(hcbxx.getVersion());
		String[] indexColumns;
		// The "$NULL$" marker and a blank value both mean no index columns.
		if ("$NULL$".equals(hcbxx.getIndexColumns())) {
			indexColumns = null;
		} else if (CssCommonUtils.isNotNullAndNotTrimEmpty(hcbxx.getIndexColumns())) {
			// Each column is trimmed and upper-cased; " code, name " becomes ["CODE", "NAME"].
			indexColumns = hcbxx.getIndexColumns().split(",");
			for (int i = 0; i < indexColumns.length; i++) {
				indexColumns[i] = indexColumns[i].trim().toUpperCase();
			}
		} else {
			indexColumns = null;
		}
		String[] groupIndexColumns = null;
		// Unlike index columns, group columns have no "$NULL$" check, so that marker would be kept
		// as a column name.
		if (CssCommonUtils.isNotNullAndNotTrimEmpty(hcbxx.getGroupIndexColumns())) {
			groupIndexColumns = hcbxx.getGroupIndexColumns().split(",");
			for (int i = 0; i < groupIndexColumns.length; i++) {
				groupIndexColumns[i] = groupIndexColumns[i].trim().toUpperCase();
			}
		}
		pool.setIndexColumns(indexColumns);
		pool.setGroupIndexColumns(groupIndexColumns);
	}

	@Override
	public void loadCacheData(final ICssCachePool pool) {
		// If loadPoolData throws, the flag stays false and the exception passes to the caller.
		this.cacheDataLoader.loadPoolData(pool);
		pool.setDataLoaded(true);
	}

	@Override
	public void refresh() {
		this.initCachePools(true);
	}

	@Override
	public void stop() {
		// The repository drops this manager's pool map and its global name entries in one step;
		// null means the manager had no pools.
		Map<String, ICssCachePool> pools = this.poolRepository.removeManagerCachePools(this.managerName);
		if (pools != null) {
			//清空所有缓存池
			pools.forEach((poolName, pool) -> {
				pool.clear();
			});
		}
	}

	@Override
	public void registerCachePool(ICssCachePool pool, boolean refresh) {
		// A refreshed pool replaces the one already registered under its name. Otherwise
		// addCachePool is used, which throws if any manager already holds that name.
		if (refresh) {//刷新时
			ICssCachePool old = poolRepository.getCachePool(pool.getPoolName());
			if (old != null) {
				poolRepository.replaceCachePool(this.managerName, pool);
				log.info("缓存池" + pool.getPoolName() + "已重新加载，版本从" + old.getVersion() + "变为" + pool.getVersion());
				return;
			}
		}
		//注册缓存池
		poolRepository.addCachePool(this.managerName, pool);
		log.info("注册缓存池" + pool.getPoolName());
	}

	@Override
	public void unRegisterCachePool(String poolName) {
		// The repository ignores the call when this manager has no pool map.
		this.poolRepository.removeCachePool(this.managerName, poolName);
		log.info("删除缓存池" + poolName);
	}

	@Override
	public ICssCachePool getCachePool(String poolName) {
		return this.poolRepository.getCachePool(poolName);
	}

	@Override
	public Map<String, ICssCachePool> getAllCachePool() {
		// Returns a read-only view, or null when this manager has registered no pools.
		return this.poolRepository.getManagerCachePools(this.managerName);
	}

	@Override
	public String getName() {
		return this.managerName;
	}

	@Override
	public CssCacheManagerType getType() {
		return this.properties.getType();
	}

}
