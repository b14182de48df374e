/*
 * Builds and runs one cache manager per entry of the cache configuration map, all registering
 * pools in one shared CssCachePoolRepository. start turns each entry into typed properties and
 * starts its manager. Unless nodb is set, it then starts a CssCacheRefreshChecker over those
 * managers. getCachePool serves pools from the repository and loads lazy pools on demand; in nodb
 * mode it builds a fresh pool from the Redis manager on each call. The AbsCssComponent lifecycle
 * drives start and stop, after the persistence, Redis and lock components exist.
 */
package com.zaldavan.springframework.core.cache;

import com.zaldavan.springframework.core.base.AbsCssComponent;
import com.zaldavan.springframework.core.base.ComponentUtils;
import com.zaldavan.springframework.core.cache.base.ICssCacheManager;
import com.zaldavan.springframework.core.cache.base.ICssCachePool;
import com.zaldavan.springframework.core.cache.manager.AbsCssCacheProperties;
import com.zaldavan.springframework.core.cache.manager.CssCachePoolRepository;
import com.zaldavan.springframework.core.cache.manager.local.CssLocalCacheManager;
import com.zaldavan.springframework.core.cache.manager.local.CssLocalCacheProperties;
import com.zaldavan.springframework.core.cache.manager.redis.CssRedisCacheManager;
import com.zaldavan.springframework.core.cache.manager.redis.CssRedisCacheProperties;
import com.zaldavan.springframework.core.cache.manager.redisload.CssRedisLoadCacheManager;
import com.zaldavan.springframework.core.cache.manager.redisload.CssRedisLoadCacheProperties;
import com.zaldavan.springframework.core.cache.pojo.domain.TxtHcbxxDO;
import com.zaldavan.springframework.core.cache.refresh.CssCacheRefreshChecker;
import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.common.exception.CssException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 *
 * @ClassName: CssCacheComponent
 * @Description: 一致性缓存处理组件类
 */
@Component(CssCacheComponent.NAME)
@EnableConfigurationProperties({CssCacheAllProperties.class})
@DependsOn({"CssPersistenceComponent", "CssRedisComponent", "CssLockComponent"})
public class CssCacheComponent extends AbsCssComponent {
	private static final CssLogger log = CssLogger.getLogger(CssCacheComponent.class);

	public static final String NAME = "CssCacheComponent";

	@Autowired
	private CssCacheAllProperties allProperties;

	// Insertion order keeps managers in the order they were started, which stop() then follows.
	private Map<String, ICssCacheManager> managers = new LinkedHashMap<>();

	private CssCachePoolRepository poolRepository;
	
	private CssCacheRefreshChecker cacheRefreshChecker;

	// A HashMap keyed by manager name, so managers are created in its iteration order rather than
	// configuration order.
	private Map<String, AbsCssCacheProperties> managerProperties;

	/**
	 * 专用于非数据库模式
	 */
	private CssRedisCacheManager nodbRedisCacheManager;

	/**
	 * @Title: parseManagerProperties
	 * @Description: 逐个解析每个缓存管理器配置项目
	 */
	private void parseManagerProperties() {
		if (allProperties == null || allProperties.getCache() == null || allProperties.getCache().isEmpty()) {
			return;
		}
		managerProperties = new HashMap<>();
		allProperties.getCache().forEach((managerName, props) -> {
			String type = props.get("type");
			if (type == null) {
				type = "local"; // 默认为本地缓存
			}
			// 根据配置项创建缓存配置实例对象
			ICssCacheManager.CssCacheManagerType managerType = ICssCacheManager.CssCacheManagerType.parse(type);
			AbsCssCacheProperties ccp = null;
			switch (managerType) {
				case Local:
					ccp = new CssLocalCacheProperties(managerType);
					break;
				case Redis:
					ccp = new CssRedisCacheProperties(managerType);
					break;
				case RedisLoad:
					ccp = new CssRedisLoadCacheProperties(managerType);
					break;
				default:
					// A parsed type this switch does not handle aborts with a CssException before
					// any manager is created, so start fails with nothing to stop.
					throw new CssException("未实现的缓存管理器类型：" + type);
			}
			// 填充配置对象
			ccp = ComponentUtils.bindTo(ccp, props);
			// 缓存管理器的配置明细
			managerProperties.put(managerName, ccp);
		});
	}

	/* (non-Javadoc)
	 * @see com.zaldavan.springframework.core.base.AbsCssComponent#start()
	 */
	@Override
	public void start() throws Exception {
		if (allProperties == null || allProperties.getCache() == null || allProperties.getCache().isEmpty()) {
			return;
		}

		// 解析配置项
		parseManagerProperties();

		// One repository shared by every manager lets getCachePool find a pool by name alone,
		// whichever manager owns it.
		poolRepository = new CssCachePoolRepository();

		// 根据配置项创建相应的缓存管理器实例
		try {
			// initCacheManager puts each manager into managers before calling its start, so if
			// that start throws, the stop() in the catch below also stops it.
			managerProperties.forEach((managerName, props) -> {
				initCacheManager(managerName, props);
			});
		} catch (RuntimeException e) {
			// A failed start means destroy() never runs, so the managers started so far are
			// stopped here.
			stop();
			// Rethrown unchanged so afterPropertiesSet fails and the bean is never marked started.
			throw e;
		}

		// 刷新检查器启动
		if(!isNodb() && managers.size() > 0) {
        		// The checker receives the live managers map and the common interval, the default
        		// 10 unless configured.
        		this.cacheRefreshChecker = new CssCacheRefreshChecker(allProperties.getCacheCommon().getInterval(), managers);
        		this.cacheRefreshChecker.start();
		}

		log.info("Cache Component Started");
	}

	/**
	 * @Title: initCacheManager
	 * @Description: 根据配置对象实例创建缓存管理器
	 */
	private void initCacheManager(String managerName, AbsCssCacheProperties props) {
		if(ICssCacheManager.CssCacheManagerType.Local == props.getType()) {
			CssLocalCacheManager cache = new CssLocalCacheManager(managerName, (CssLocalCacheProperties) props, poolRepository);
			managers.put(managerName, cache);
			cache.start();
		} else if(ICssCacheManager.CssCacheManagerType.Redis == props.getType()) {
			// Redis managers are told about nodb mode; in that mode the last one started becomes
			// the manager getCachePool uses for every pool.
			CssRedisCacheManager cache = new CssRedisCacheManager(managerName, (CssRedisCacheProperties) props, poolRepository, isNodb());
			managers.put(managerName, cache);
			cache.start();
			if(isNodb()) {
				this.nodbRedisCacheManager = cache;
			}
		} else if(ICssCacheManager.CssCacheManagerType.RedisLoad == props.getType()) {
			CssRedisLoadCacheManager cache = new CssRedisLoadCacheManager(managerName, (CssRedisLoadCacheProperties) props, poolRepository);
			managers.put(managerName, cache);
			cache.start();
		} else {
			throw new CssException("不支持的缓存类型" + props.getType());
		}
	}

	/* (non-Javadoc)
	 * @see com.zaldavan.springframework.core.base.AbsCssComponent#stop()
	 */
	@Override
	public void stop() throws Exception {
		// An empty map covers a start that returned early and a repeated stop, and guards
		// poolRepository, which is null when start returned before creating it.
		if (managers.isEmpty()) {
			return;
		}
		// 非数据库模式下不存在刷新检查器
		if (this.cacheRefreshChecker != null) {
			// Shutting the checker down first means it is no longer running while the managers it
			// was handed are stopped.
			this.cacheRefreshChecker.shutdown();
		}
		managers.values().forEach(mgr -> {
			mgr.stop();
		});
		managers.clear();
		this.poolRepository.clear();
		log.info("Cache Component Stoped");
	}

	/**
	 * @Title: getCachePool
	 * @Description: 懒加载缓存模式下，会自动判断是否已装载数据，并实时装载。对于非数据库模式则直接返回Redis缓存池对象。
	 * @param poolName 表示缓存池名字。
	 * @param needDataLoaded 表示是否需要容器已装载配置数据支持，应用程序只有在确信必须需要容器内存在配置数据时才传递true。
	 * @return ICssCachePool
	 */
	public ICssCachePool getCachePool(String poolName, boolean needDataLoaded) {
		// nodb mode skips the repository: each call asks the Redis manager for a new pool whose
		// record carries only the table name, marked loaded so callers never trigger a load.
		if(isNodb()) {
			TxtHcbxxDO hcbxx = new TxtHcbxxDO();
			hcbxx.setTableName(poolName);
			
			ICssCachePool pool = nodbRedisCacheManager.createCachePool(hcbxx);
			pool.setDataLoaded(true);
			return pool;
		}
		
		ICssCachePool pool = poolRepository.getCachePool(poolName);
		// Only a found lazy pool that has not loaded yet is filled, and only on request; an
		// unknown name returns null as is.
		if (needDataLoaded && pool != null && pool.isLazyLoad() && !pool.isDataLoaded()) {
			ICssCacheManager manager = pool.getCacheManager();
			// 加载一份数据
			manager.loadCacheData(pool);
		}
		return pool;
	}

	/**
	 * 
	 * @Title: getAllCachePool 
	 * @Description: 获取某个管理器对象管理的全部缓存池
	 * @param managerName 表示管理器名字
	 * @return Map<String, ICssCachePool>
	 */
	public Map<String, ICssCachePool> getAllCachePool(String managerName) {
		return poolRepository.getManagerCachePools(managerName);
	}

	/**
	 * @Title: refresh
	 * @Description: 如果组件支持刷新，则提供人工刷新缓存动作。
	 */
	public void refresh() {
		// Manual refresh does nothing when no checker exists: in nodb mode, with no managers, or
		// before start.
		if(this.cacheRefreshChecker != null) {
			this.cacheRefreshChecker.refresh();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zaldavan.springframework.core.base.AbsCssComponent#getName()
	 */
	@Override
	public String getName() {
		return CssCacheComponent.NAME;
	}
	
	private boolean isNodb() {
	    return allProperties.getCacheCommon().isNodb();
	}

}
