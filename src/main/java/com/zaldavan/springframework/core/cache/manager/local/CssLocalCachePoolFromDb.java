/*
 * Serves a pool's reads straight from the database and keeps no rows in memory. Each read wraps
 * the pool's querySql as a subquery and filters on the index or group index columns, binding the
 * key's values in column order. Every write and remove, plus getAllGroupIndexData and
 * getGroupIndexCount, throws CssException. The SQL strings are built on first use and cached in
 * fields, so querySql and the column arrays must be set before the first read, and later changes
 * to them are not picked up. Batch reads call the single-key read once per key, so each key costs
 * one query.
 */
package com.zaldavan.springframework.core.cache.manager.local;

import com.zaldavan.springframework.core.cache.base.ICssCacheManager;
import com.zaldavan.springframework.core.cache.dao.CssCacheDataDao;
import com.zaldavan.springframework.core.cache.manager.AbsCssCachePool;
import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.common.map.CssHashKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从DB查询索引数据的实现的本地缓存
 */
public class CssLocalCachePoolFromDb extends AbsCssCachePool<Map<String, Object>> {
    /**
     * 通过索引查询数据的SQL语句
     */
    private String indexDataQueryDbSql;
    /**
     * 统计索引数据的SQL语句
     */
    private String countIndexDataQueryDbSql;
    /**
     * 通过分组索引查询数据的SQL语句
     */
    private String groupIndexDataQueryDbSql;
    /**
     * 数据库访问Dao组件实例
     */
    private final CssCacheDataDao dataDao;

    public CssLocalCachePoolFromDb(ICssCacheManager cacheManager, String poolName, String version, int initialCapacity, CssCacheDataDao dataDao) {
        super(cacheManager, poolName, version, initialCapacity);
        // Clears both in-memory maps, since this pool stores no rows and every read goes to the
        // database.
        this.indexDatas = null;
        this.groupIndexDatas = null;
        this.dataDao = dataDao;
    }

    private String getIndexDataQueryDbSql() {
        if (indexDataQueryDbSql != null) {
            return indexDataQueryDbSql;
        }
        // Example: querySql "select * from t" with indexColumns [a, b] gives "select row_.* from
        // (select * from t) row_ where a=? and b=?", so a key must supply exactly two values in
        // that order.
        StringBuilder expr = new StringBuilder("select row_.* from (");
        expr.append(querySql).append(") row_ where ");
        // Needs at least one index column; an empty array fails here with
        // ArrayIndexOutOfBoundsException.
        expr.append(indexColumns[0]).append("=?");
        for (int i = 1; i < indexColumns.length; i++) {
            expr.append(" and ").append(indexColumns[i]).append("=?");
        }
        return indexDataQueryDbSql = expr.toString();
    }

    private String getCountIndexDataQueryDbSql() {
        if (countIndexDataQueryDbSql != null) {
            return countIndexDataQueryDbSql;
        }
        // Counts every row of querySql with no index filter, so the count covers the whole pool.
        StringBuilder expr = new StringBuilder("select count(1) from (");
        expr.append(querySql).append(") row_");
        return countIndexDataQueryDbSql = expr.toString();
    }

    private String getGroupIndexDataQueryDbSql() {
        if (groupIndexDataQueryDbSql != null) {
            return groupIndexDataQueryDbSql;
        }
        StringBuilder expr = new StringBuilder("select row_.* from (");
        expr.append(querySql).append(") row_ where ");
        expr.append(groupIndexColumns[0]).append("=?");
        for (int i = 1; i < groupIndexColumns.length; i++) {
            expr.append(" and ").append(groupIndexColumns[i]).append("=?");
        }
        return groupIndexDataQueryDbSql = expr.toString();
    }

    /**
     * 抛出不支持的指定操作的异常
     */
    private void notSupportException() {
        // Always throws, so the return statements after its calls never run and exist only to
        // satisfy the compiler.
        throw new CssException("缓存池" + poolName + "配置为实时从DB查询数据，不支持此接口");
    }

    @Override
    public void putIndexData(Object key, Map<String, Object> value, int expireSeconds) {
        this.notSupportException();
    }

    @Override
    public void putIndexDatas(Map<Object, Map<String, Object>> kvs, int expireSeconds) {
        this.notSupportException();
    }

    @Override
    public Map<String, Object> getIndexData(Object key) {
        // A null key returns null without querying.
        if (key == null) {
            return null;
        }
        if (indexColumns == null) {
            throw new CssException(String.format("缓存池%s没有配置索引列,不能按索引列查询数据", poolName));
        }
        // A composite key is unpacked into its key values so that they bind to the index columns
        // in order.
        if (key instanceof CssHashKey) {
            key = ((CssHashKey) key).keys();
        }
        // An array binds one element per placeholder; any other object binds as a single value and
        // so matches only a pool with one index column.
        if (key.getClass().isArray()) {
            return dataDao.queryMapRowBySql(getIndexDataQueryDbSql(), (Object[]) key);
        }
        return dataDao.queryMapRowBySql(getIndexDataQueryDbSql(), key);
    }

    @Override
    public Map<Object, Map<String, Object>> getIndexDatas(List<Object> keys) {
        if (keys == null || keys.isEmpty()) {
            return new HashMap<>();
        }
        if (indexColumns == null) {
            throw new CssException(String.format("缓存池%s没有配置索引列,不能按索引列查询数据", poolName));
        }
        Map<Object, Map<String, Object>> m = new HashMap<>();
        // Keys with no matching row are left out of the result, and duplicate keys collapse into
        // one entry while still costing one query each.
        keys.forEach(key -> {
            Map<String, Object> v = this.getIndexData(key);
            if (v != null) {
                m.put(key, v);
            }
        });
        return m;
    }

    @Override
    public Map<String, Object> removeIndexData(Object key) {
        this.notSupportException();
        return null;
    }

    @Override
    public List<Map<String, Object>> getAllIndexData() {
        List<Map<String, Object>> list = new ArrayList<>();
        // Streams every row of querySql into the list; an empty result returns null rather than an
        // empty list.
        dataDao.queryMapRowsBySql(querySql, list::add);
        return list.isEmpty() ? null : list;
    }

    @Override
    public int getIndexRowCount() {
        // The count query returns one row, and its first column value is the result.
        return dataDao.querySingleColumnBySql(getCountIndexDataQueryDbSql(), Integer.class).get(0);
    }

    @Override
    public void updateAllIndexDatas(Map<Object, Map<String, Object>> kvsMap) {
        this.notSupportException();
    }

    @Override
    public void setGroupIndexData(Object key, List<Map<String, Object>> values, int expireSeconds) {
        this.notSupportException();
    }

    @Override
    public List<Map<String, Object>> getGroupIndexData(Object key) {
        if (key == null) {
            return null;
        }
        if (groupIndexColumns == null) {
            throw new CssException(String.format("缓存池%s没有配置分组索引列,不能按分组索引列查询数据", poolName));
        }
        if (key instanceof CssHashKey) {
            key = ((CssHashKey) key).keys();
        }
        List<Map<String, Object>> list = new ArrayList<>();
        // The cast spreads the array across the varargs, one element per placeholder; passed as a
        // plain Object it would bind as a single parameter.
        if (key.getClass().isArray()) {
            dataDao.queryMapRowsBySql(getGroupIndexDataQueryDbSql(), list::add, (Object[]) key);
        } else {
            dataDao.queryMapRowsBySql(getGroupIndexDataQueryDbSql(), list::add, key);
        }
        // A group with no rows returns null, which makes getGroupIndexDatas leave that key out.
        return list.isEmpty() ? null : list;
    }

    @Override
    public Map<Object, List<Map<String, Object>>> getGroupIndexDatas(List<Object> keys) {
        if (keys == null || keys.isEmpty()) {
            return new HashMap<>();
        }
        if (groupIndexColumns == null) {
            throw new CssException(String.format("缓存池%s没有配置分组索引列,不能按分组索引列查询数据", poolName));
        }
        Map<Object, List<Map<String, Object>>> m = new HashMap<>();
        // As in getIndexDatas, each key runs its own query and empty groups are skipped.
        keys.forEach(key -> {
            List<Map<String, Object>> v = this.getGroupIndexData(key);
            if (v != null) {
                m.put(key, v);
            }
        });
        return m;
    }

    @Override
    public List<Map<String, Object>> removeGroupIndexData(Object key) {
        this.notSupportException();
        return null;
    }

    @Override
    public Map<Object, List<Map<String, Object>>> getAllGroupIndexData() {
        this.notSupportException();
        return null;
    }

    @Override
    public void updateAllGroupIndexDatas(Map<Object, List<Map<String, Object>>> kvsMap) {
        this.notSupportException();
    }

    /**
     * 获取缓存池中索引组的数量，不支持此操作
     *
     * @return -1
     */
    @Override
    public int getGroupIndexCount() {
        // The -1 is never returned, because the call above always throws.
        this.notSupportException();
        return -1;
    }

    @Override
    public void updateAllTreeIndexDatas(Map<Object, List<Map<String, Object>>> kvsMap, Map<Object, List<String>> childrenIdsMap) {
        // 本地缓存池不需要实现本接口
    }
}
