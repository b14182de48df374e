/*
 * Reads cache pool data that lives in the DMCS Redis. Single, multi and group lookups go to Redis
 * on every call through CssRedisCacheDataReader, while full-pool and tree reads use an in-app copy
 * kept in innerCaches. An entry is created on first use, or at startup for preload tables, and
 * loadAllIndexData records the pool's current keys-hash name in loadedKeys. A background timer
 * task compares that name with the one now in Redis and reloads changed copies through
 * refreshCache, which also calls extension handlers before and after. Without a DMCS Redis client,
 * afterPropertiesSet does nothing and any call that needs the client throws CssException.
 */
package com.zaldavan.springframework.core.ext.dmcs.service.impl;

import com.zaldavan.springframework.core.cache.manager.redis.CssRedisCacheDataReader;
import com.zaldavan.springframework.core.cache.manager.redisload.metadata.CssCacheMetadataSupport;
import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.common.map.CssHashKey;
import com.zaldavan.springframework.core.ext.dmcs.CssDmcsRedisProperties;
import com.zaldavan.springframework.core.ext.dmcs.CssExtDmcsComponent;
import com.zaldavan.springframework.core.ext.dmcs.service.AbsRefreshEventExtendHandler;
import com.zaldavan.springframework.core.ext.dmcs.service.CssDmcsService;
import com.zaldavan.springframework.core.ext.dmcs.service.annotation.CacheRefreshExtendHandler;
import com.zaldavan.springframework.core.ext.dmcs.service.bean.DmcsTable;
import com.zaldavan.springframework.core.ext.dmcs.service.bean.DmcsTableInfo;
import com.zaldavan.springframework.core.ext.dmcs.service.bean.InnerCacheObject;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;
import com.zaldavan.springframework.core.timer.BackGroundTimerManager;
import com.zaldavan.springframework.core.timer.ITimerTask;
import com.zaldavan.springframework.utils.CssJsonUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 缓存服务：读取redisload缓存管理器写入DMCS Redis的缓存池数据.
 * 全部数据和树数据读自应用内的缓存池副本，副本在首次使用或css.dmcs.preload-table启动时加载，
 * 由css_cache_refresh_redis事件和每css.dmcs.timer-check-period秒一次的检查（缓存池当前数据keys集变化）重新加载.
 */
@Component
public class CssDmcsServiceImpl implements CssDmcsService, InitializingBean, DisposableBean {
	private static final CssLogger log = CssLogger.getLogger(CssDmcsServiceImpl.class);

	@Autowired
	private CssExtDmcsComponent dmcsComponent;
	@Autowired
	private BackGroundTimerManager timerManager;
	@Autowired
	private ApplicationContext context;

	/** 应用内缓存池副本：缓存池名 -> 全部索引数据 */
	private final Map<String, InnerCacheObject<List<Map<String, Object>>>> innerCaches = new ConcurrentHashMap<>();
	/** 副本加载时缓存池的当前数据keys集 */
	private final Map<String, String> loadedKeys = new ConcurrentHashMap<>();
	/** css.dmcs.refresh-extend-class 指定的扩展类实例 */
	private AbsRefreshEventExtendHandler extendHandler;
	private ITimerTask checkTask;

	@Override
	public void afterPropertiesSet() throws Exception {
		// No DMCS Redis is configured, so the extension handler, preloading and the check timer
		// are all skipped, and checkTask stays null.
		if (dmcsComponent.getRedisClient() == null) {
			return;
		}
		CssDmcsRedisProperties props = dmcsComponent.getDmcsProperties();
		if (props.getRefreshExtendClass() != null) {
			// Built through the bean factory so its @Autowired fields are injected, but it is not
			// registered in the context, so refreshCache adds it by hand. A class that is not an
			// AbsRefreshEventExtendHandler fails startup with ClassCastException.
			extendHandler = (AbsRefreshEventExtendHandler) context.getAutowireCapableBeanFactory()
					.createBean(Class.forName(props.getRefreshExtendClass()));
		}
		if (props.getPreloadTable() != null) {
			props.getPreloadTable().forEach(poolName -> {
				// Each pool is tried on its own: a failing pool is logged, and the remaining pools
				// still preload.
				try {
					getInnerCache(poolName);
				} catch (Exception e) {
					log.error(e, "预加载DMCS缓存池" + poolName + "时出错");
				}
			});
		}
		if (props.getTimerCheckPeriod() > 0) {
			// 后台定时器每5秒一次，每period/5次检查一次
			long ticks = Math.max(1, props.getTimerCheckPeriod() / 5);
			// A one-element array, so the lambda can change the counter; it starts at 0, so the
			// very first tick already runs a check.
			long[] count = { 0 };
			checkTask = () -> {
				if (count[0]++ % ticks == 0) {
					checkCaches();
				}
			};
			// Adding the task before start is fine either way, because start launches the timer
			// only once and the task list is read again on every tick.
			timerManager.getTasks().add(checkTask);
			timerManager.start();
		}
	}

	@Override
	public void destroy() {
		// Removing a null checkTask (timer never set up) changes nothing; the shared timer itself
		// keeps running.
		timerManager.getTasks().remove(checkTask);
		innerCaches.clear();
	}

	private CssRedisClient getClient() {
		CssRedisClient client = dmcsComponent.getRedisClient();
		if (client == null) {
			throw new CssException("没有配置DMCS的Redis(css.dmcs.redis)");
		}
		return client;
	}

	/** 多个key组成复合主键，与缓存加载时一致 */
	private static Object toKey(Object[] keys) {
		// A single key is used as is; an empty array throws ArrayIndexOutOfBoundsException.
		return keys.length > 1 ? new CssHashKey(keys) : keys[0];
	}

	@Override
	public Map<String, Object> getIndexData(String poolName, Object... keys) {
		return new CssRedisCacheDataReader(poolName, getClient()).getIndexData(toKey(keys));
	}

	@Override
	public Map<Object, Map<String, Object>> getIndexDatas(String poolName, List<Object[]> keyList) {
		// Each Object[] is converted with toKey, and all converted keys go to one reader call.
		List<Object> keys = keyList.stream().map(CssDmcsServiceImpl::toKey).collect(Collectors.toList());
		return new CssRedisCacheDataReader(poolName, getClient()).getIndexDatas(keys);
	}

	@Override
	public List<Map<String, Object>> getAllIndexData(String poolName) {
		// Served from the in-app copy, not from Redis, so changes show only after refreshCache
		// replaces the entry.
		return getInnerCache(poolName).getCacheObject();
	}

	@Override
	public List<Map<String, Object>> getGroupIndexData(String poolName, Object... groupKeys) {
		return new CssRedisCacheDataReader(poolName, getClient()).getDmcsGroupIndexData(toKey(groupKeys));
	}

	@Override
	public Map<Object, List<Map<String, Object>>> getGroupIndexDatas(String poolName, List<Object[]> groupKeys) {
		return new CssRedisCacheDataReader(poolName, getClient())
				.getGroupIndexDatas(groupKeys.stream().map(CssDmcsServiceImpl::toKey).collect(Collectors.toList()));
	}

	/**
	 * 树缓存池（池名含_TREE）：rootKey下的数据为parentField等于rootKey的行，下级节点取自当前树keys集（分组 -> 子节点CODE）
	 */
	@Override
	public List<Map<String, Object>> getTreeCacheData(String poolName, String parentField, String rootKey, boolean isAll) {
		CssRedisClient client = getClient();
		// A null name means the pool has no tree metadata in Redis.
		String treeKeys = CssCacheMetadataSupport.getCachePoolAllTreeKeys(poolName, client);
		if (treeKeys == null) {
			throw new CssException("缓存池" + poolName + "不是已加载的树缓存池");
		}
		Map<String, List<Object>> children = new HashMap<>();
		// Keys are JSON-decoded and then turned into strings, so a numeric 5 and the string "5"
		// both become "5" and can be compared with String.valueOf(row.get(parentField)) in
		// addTreeNodes.
		client.hGetAll(treeKeys).forEach((k, v) -> children.put(String.valueOf(CssJsonUtils.toObject(k, Object.class)),
				CssJsonUtils.toList(v, Object.class)));
		List<Map<String, Object>> result = new ArrayList<>();
		// Rows come from the in-app copy, while child links are read fresh from Redis on each
		// call.
		addTreeNodes(getAllIndexData(poolName), children, parentField, rootKey, isAll, result);
		return result;
	}

	private void addTreeNodes(List<Map<String, Object>> rows, Map<String, List<Object>> children, String parentField,
			String key, boolean isAll, List<Map<String, Object>> result) {
		// Matches by string form, so rows whose parentField is missing match only the key "null".
		// Example: with root A and children A->[B], the rows with parent A are added first, then
		// the rows with parent B.
		rows.stream().filter(row -> key.equals(String.valueOf(row.get(parentField)))).forEach(result::add);
		if (isAll && children.containsKey(key)) {
			children.get(key).forEach(child -> addTreeNodes(rows, children, parentField, String.valueOf(child), true, result));
		}
	}

	@Override
	public DmcsTable getDmcsTable(String poolName) {
		return new DmcsTable(poolName, getDmcsTableInfo(poolName));
	}

	@Override
	public DmcsTableInfo getDmcsTableInfo(String poolName) {
		// Pool info is stored as a JSON string; null means DMCS has no such pool.
		String info = CssCacheMetadataSupport.getCachePoolInfo(poolName, getClient());
		if (info == null) {
			throw new CssException("DMCS中不存在缓存池" + poolName);
		}
		return CssJsonUtils.toObject(info, DmcsTableInfo.class);
	}

	private InnerCacheObject<List<Map<String, Object>>> getInnerCache(String poolName) {
		// ConcurrentHashMap.computeIfAbsent creates at most one entry per pool, even under
		// concurrent first calls; the entry is given loadAllIndexData as its loader.
		return innerCaches.computeIfAbsent(poolName, p -> new InnerCacheObject<>(p, this::loadAllIndexData));
	}

	/**
	 * 按当前数据keys集读取缓存池全部索引数据，按加载时的行号排序（keys集中也有分组key，排除）
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> loadAllIndexData(String poolName) {
		CssRedisClient client = getClient();
		// Name of the hash that holds the pool's current row keys; checkCaches compares it with
		// the name stored in loadedKeys.
		String keysHash = CssCacheMetadataSupport.getCachePoolAllKeysHashKey(poolName, client);
		if (keysHash == null) {
			throw new CssException("DMCS中不存在缓存池" + poolName);
		}
		Map<String, String> keys = client.hGetAll(keysHash);
		// The hash values are load-time row numbers, compared as integers so that 10 sorts after
		// 9; a non-numeric value throws NumberFormatException.
		String[] rowKeys = keys.keySet().stream().filter(k -> k.startsWith(poolName + "$$"))
				.sorted(Comparator.comparing(k -> Integer.valueOf(keys.get(k)))).toArray(String[]::new);
		CssRedisCacheDataReader reader = new CssRedisCacheDataReader(poolName, client);
		List<Map<String, Object>> rows = new ArrayList<>();
		// mGet is skipped when there are no row keys, so an empty pool yields an empty list.
		if (rowKeys.length > 0) {
			// Null results from MGET, meaning keys missing in Redis, are dropped instead of being
			// added as null rows.
			client.mGet(rowKeys).stream().filter(Objects::nonNull).forEach(v -> rows.add((Map<String, Object>) reader.stringToValue(v)));
		}
		// Stored only after the rows are read, so a load that throws leaves the earlier name in
		// place.
		loadedKeys.put(poolName, keysHash);
		return rows;
	}

	/** 定时检查：当前数据keys集已变化的副本重新加载 */
	private void checkCaches() {
		// Makes one Redis call per pool in the copy map, and pools that were never loaded are not
		// checked. A keys hash that has vanished reads as null, differs from the stored name, and
		// so is refreshed as well.
		List<String> changed = innerCaches.keySet().stream().filter(p -> !Objects.equals(loadedKeys.get(p),
				CssCacheMetadataSupport.getCachePoolAllKeysHashKey(p, getClient()))).collect(Collectors.toList());
		if (!changed.isEmpty()) {
			// A null type marks a refresh started by the timer in the log.
			refreshCache(null, changed);
		}
	}

	/**
	 * 重新加载所列缓存池的应用内副本（未加载过的缓存池不加载），前后调用刷新扩展类的before/after
	 * @param type	事件中的类型，仅记录日志
	 * @param poolNames	缓存池名
	 */
	public void refreshCache(String type, List<String> poolNames) {
		log.info("刷新DMCS缓存池" + poolNames + ", type=" + type);
		List<AbsRefreshEventExtendHandler> handlers = new ArrayList<>();
		// Collected on every call: each bean annotated @CacheRefreshExtendHandler, then the
		// configured extension instance last. An annotated bean of another type fails with
		// ClassCastException.
		context.getBeansWithAnnotation(CacheRefreshExtendHandler.class).values().forEach(h -> handlers.add((AbsRefreshEventExtendHandler) h));
		if (extendHandler != null) {
			handlers.add(extendHandler);
		}
		// before receives the full list, including pools without a copy, which are skipped below.
		handlers.forEach(h -> h.before(poolNames));
		// Only pools that already have a copy get a new entry; any other name is ignored, so a
		// refresh never starts caching a new pool.
		poolNames.stream().filter(innerCaches::containsKey).forEach(poolName -> {
			try {
				innerCaches.put(poolName, new InnerCacheObject<>(poolName, this::loadAllIndexData));
			} catch (Exception e) {
				// A failure on one pool is logged and does not stop the other pools or the after
				// calls.
				log.error(e, "刷新DMCS缓存池" + poolName + "时出错");
			}
		});
		handlers.forEach(h -> h.after(poolNames));
	}
}
