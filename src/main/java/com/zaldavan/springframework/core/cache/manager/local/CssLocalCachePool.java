/*
 * Holds a pool's rows in the base pool's in-memory maps and freezes them once loading is marked
 * done. Setting the load flag to true wraps each indexed row, each grouped row list and the rows
 * in it, and both outer maps in unmodifiable views, so readers cannot change cached data through
 * what they get back. Tree index updates are ignored.
 */
package com.zaldavan.springframework.core.cache.manager.local;

import com.zaldavan.springframework.core.cache.base.ICssCacheManager;
import com.zaldavan.springframework.core.cache.manager.AbsCssCachePool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 基于本地Map的缓存池实现
 */
public class CssLocalCachePool extends AbsCssCachePool<Map<String, Object>> {

    public CssLocalCachePool(ICssCacheManager cacheManager, String poolName, String version, int initialCapacity) {
        super(cacheManager, poolName, version, initialCapacity);
    }

    @Override
    public void setDataLoaded(boolean dataLoaded) {
        super.setDataLoaded(dataLoaded);
        // 本地缓存直接将Map设为不可编辑
        if (super.isDataLoaded()) {
            if (indexDatas != null && indexDatas.size() > 0) {
                // 判断Map是不是只读,不需要再不可编辑
                boolean processed = indexDatas.getClass().getName().equals("java.util.Collections$UnmodifiableMap");
                if (!processed) {
                    Iterator<Map.Entry<Object, Map<String, Object>>> it = indexDatas.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, Map<String, Object>> row = it.next();
                        // Replacing values through the entry while iterating is allowed, because
                        // no key is added or removed.
                        row.setValue(Collections.unmodifiableMap(row.getValue()));
                    }
                    indexDatas = Collections.unmodifiableMap(indexDatas);
                }
            }
            if (groupIndexDatas != null && groupIndexDatas.size() > 0) {
                // 判断Map是不是只读,不需要再不可编辑
                boolean processed = groupIndexDatas.getClass().getName().equals("java.util.Collections$UnmodifiableMap");
                if (!processed) {
                    Iterator<Map.Entry<Object, List<Map<String, Object>>>> it = groupIndexDatas.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<Map<String, Object>>> entry = it.next();
                        // A fresh list is filled with wrapped rows, and that list, not the
                        // original one, is then stored as the group's value.
                        List<Map<String, Object>> rows = new ArrayList<>(entry.getValue().size());
                        entry.getValue().forEach(row -> rows.add(Collections.unmodifiableMap(row)));
                        entry.setValue(Collections.unmodifiableList(rows));
                    }
                    groupIndexDatas = Collections.unmodifiableMap(groupIndexDatas);
                }
            }
        }
    }

    @Override
    public void updateAllTreeIndexDatas(Map<Object, List<Map<String, Object>>> kvsMap, Map<Object, List<String>> childrenIdsMap) {
        // 本地缓存池不需要实现本接口
    }
}
