/*
 * Keeps a pool's data in memory in two maps: the index map holds one value per key, and the group
 * map holds a list per key. It also keeps the settings the manager applies before loading. The
 * timeoutSeconds arguments are ignored here. Whole-map updates and clear build a new map and swap
 * the volatile reference, so readers see either the old map or the new one, never a half-filled
 * one. The load hooks do nothing.
 */
package com.zaldavan.springframework.core.cache.manager;

import com.zaldavan.springframework.core.cache.base.ICssCacheManager;
import com.zaldavan.springframework.core.cache.base.ICssCachePool;
import com.zaldavan.springframework.core.common.map.CssMultiKeyMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * <b>缓存池接口的抽象实现</b>
 * </p>
 * 
 */
@SuppressWarnings("unchecked")
public abstract class AbsCssCachePool<V> implements ICssCachePool<V> {
	/** 缓存池名称 */
	protected final String poolName;
	/** 缓存池版本 */
	protected volatile String version;
	/** 缓存池所属管理器 */
	protected final ICssCacheManager cacheManager;
	/** 索引数据容器 */
	protected volatile Map<Object, V> indexDatas;
	/** 分组索引数据容器 */
	protected volatile Map<Object, List<V>> groupIndexDatas;
	/** 是否加载过数据 */
	protected boolean dataLoaded;
	/** 查询数据的SQL语句 */
	protected String querySql;
	/** 是否直接从DB中查询数据，True-是，False-否 */
	protected boolean queryFromDb;
	/** 索引列 */
	protected String[] indexColumns;
	/** 分组索引列 */
	protected String[] groupIndexColumns;
	/** 缓存池是否延迟加载，True-是，False-否 */
	protected boolean lazyLoad;

	public AbsCssCachePool(ICssCacheManager cacheManager, String poolName, String version, int recordCount) {
		this.cacheManager = cacheManager;
		this.poolName = poolName;
		this.version = version;
		// Both maps start with capacity based on the expected record count.
		indexDatas = new CssMultiKeyMap<>(recordCount, 0.2f, true);
		groupIndexDatas = new CssMultiKeyMap<>(recordCount, 0.2f, true);
	}

	@Override
	public void putIndexData(Object key, V value, int timeoutSeconds) {
		// Entries stored here never expire; timeoutSeconds is not used.
		indexDatas.put(key, value);
	}

	@Override
	public void putIndexDatas(Map<Object, V> kvs, int timeoutSeconds) {
		// Each entry goes through putIndexData, so a subclass override of it also applies to bulk
		// puts.
		kvs.forEach((k, v) -> {
			putIndexData(k, v, timeoutSeconds);
		});
	}

	@Override
	public V getIndexData(Object key) {
		return indexDatas.get(key);
	}

	@Override
	public Map<Object, V> getIndexDatas(List<Object> keys) {
		// Keys with no value are left out, so the result can hold fewer entries than keys were
		// asked for.
		Map<Object, V> map = new CssMultiKeyMap<>(keys.size(), 0.2f, true);
		keys.forEach(key -> {
			V value = indexDatas.get(key);
			if (value != null) {
				map.put(key, value);
			}
		});
		return map;
	}

	@Override
	public V removeIndexData(Object key) {
		return indexDatas.remove(key);
	}

	@Override
	public List<V> getAllIndexData() {
		if (indexDatas == null) {
			return null;
		}
		// Returns a new list, so changes the caller makes to it do not reach the pool.
		return new ArrayList<>(indexDatas.values());
	}

	@Override
	public int getIndexRowCount() {
		return indexDatas.size();
	}

	@Override
	public void updateAllIndexDatas(Map<Object, V> values) {
		// A null input gives an empty map. The entries are copied into a new map, which is
		// published only once it is full.
		Map<Object, V> tmp = new CssMultiKeyMap<>(values == null ? 2 : values.size(), 0.2f, true);
		if (values != null) {
			tmp.putAll(values);
		}
		this.indexDatas = tmp;
	}

	@Override
	public void setGroupIndexData(Object key, List<V> values, int timeoutSeconds) {
		groupIndexDatas.put(key, values);
	}

	@Override
	public List<V> getGroupIndexData(Object key) {
		return groupIndexDatas.get(key);
	}

	@Override
	public Map<Object, List<V>> getGroupIndexDatas(List<Object> keys) {
		// Null keys give an empty map; group keys with no list are left out.
		Map<Object, List<V>> map = new CssMultiKeyMap<>(keys == null ? 2 : keys.size(), 0.2f, true);
		if (keys != null) {
			keys.forEach(key -> {
				List<V> values = groupIndexDatas.get(key);
				if (values != null) {
					map.put(key, values);
				}
			});
		}
		return map;
	}

	@Override
	public List<V> removeGroupIndexData(Object key) {
		return groupIndexDatas.remove(key);
	}

	@Override
	public Map<Object, List<V>> getAllGroupIndexData() {
		// Returns the live map itself, unlike getAllIndexData, which returns a copy.
		return groupIndexDatas;
	}

	@Override
	public void updateAllGroupIndexDatas(Map<Object, List<V>> values) {
		Map<Object, List<V>> tmp = new CssMultiKeyMap<>(values == null ? 2 : values.size(), 0.2f, true);
		if (values != null) {
			tmp.putAll(values);
		}
		this.groupIndexDatas = tmp;
	}

	@Override
	public int getGroupIndexCount() {
		return groupIndexDatas.size();
	}

	@Override
	public String getPoolName() {
		return this.poolName;
	}

	@Override
	public String getVersion() {
		return this.version;
	}

	@Override
	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public ICssCacheManager getCacheManager() {
		return this.cacheManager;
	}

	@Override
	public void beginLoadData() {
		//do nothing
	}

	@Override
	public void errorLoadData() {
		//do nothing
	}

	@Override
	public void endLoadData() {
		//do nothing
	}

	@Override
	public void clear() {
		// Empty maps are swapped in: a loaded local pool holds read-only maps (setDataLoaded).
		if (this.indexDatas != null) {
			// Readers that still hold the old map keep seeing its data; new lookups see the empty
			// map.
			this.indexDatas = new CssMultiKeyMap<>(2, 0.2f, true);
		}
		if (this.groupIndexDatas != null) {
			this.groupIndexDatas = new CssMultiKeyMap<>(2, 0.2f, true);
		}
	}

	@Override
	public void setDataLoaded(boolean dataLoaded) {
		this.dataLoaded = dataLoaded;
	}

	@Override
	public boolean isDataLoaded() {
		return this.dataLoaded;
	}

	@Override
	public void setQuerySql(String querySql) {
		this.querySql = querySql;
	}

	@Override
	public String getQuerySql() {
		return this.querySql;
	}

	@Override
	public void setQueryFromDb(boolean queryFromDb) {
		this.queryFromDb = queryFromDb;
	}

	@Override
	public boolean isQueryFromDb() {
		return this.queryFromDb;
	}

	@Override
	public String[] getIndexColumns() {
		return this.indexColumns;
	}

	@Override
	public void setIndexColumns(String[] indexColumns) {
		this.indexColumns = indexColumns;
	}

	@Override
	public String[] getGroupIndexColumns() {
		return this.groupIndexColumns;
	}

	@Override
	public void setGroupIndexColumns(String[] groupIndexColumns) {
		this.groupIndexColumns = groupIndexColumns;
	}

	@Override
	public void setLazyLoad(boolean lazyLoad) {
		this.lazyLoad = lazyLoad;
	}

	@Override
	public boolean isLazyLoad() {
		return this.lazyLoad;
	}

}
