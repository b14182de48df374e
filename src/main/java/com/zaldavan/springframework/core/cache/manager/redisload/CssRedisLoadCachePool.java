/*
 * Acts as a cache pool whose index rows and group lists live in Redis as serialized strings, under
 * keys that CssRedisCacheKeyValueUtils builds from the pool name. Locally it keeps only a row
 * counter and the set of group keys, which give getIndexRowCount and getGroupIndexCount their
 * values. During a load, beginLoadData first hands a JSON description of the pool to
 * CachePoolMetadata. Every write then records its Redis key there, and endLoadData or
 * errorLoadData closes the metadata with a failure flag. Removal and whole-pool reads throw
 * CssException, and lazy loading is always off.
 */
package com.zaldavan.springframework.core.cache.manager.redisload;

import com.zaldavan.springframework.core.cache.base.ICssCacheManager;
import com.zaldavan.springframework.core.cache.manager.AbsCssCachePool;
import com.zaldavan.springframework.core.cache.manager.CssRedisCacheKeyValueUtils;
import com.zaldavan.springframework.core.cache.manager.redisload.metadata.CachePoolInfo;
import com.zaldavan.springframework.core.cache.manager.redisload.metadata.CachePoolMetadata;
import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;
import com.zaldavan.springframework.utils.CssJsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CssRedisLoadCachePool extends AbsCssCachePool<Map<String, Object>>
{
    private final CssRedisClient client;
    private CssRedisCacheKeyValueUtils kvUtils;
    /**
     * Counts puts, not distinct keys: putting the same key twice adds 2.
     */
    private int indexDataRowCount;
    /**
     * Holds full Redis group keys; being a set, writing the same group twice counts once.
     */
    private Set<Object> groupIndexDataKeys = new HashSet<>();
    // 元数据相关
    private CachePoolMetadata poolMetadata;
    
    public CssRedisLoadCachePool(
            ICssCacheManager cacheManager, String poolName, String version, int initialCapacity,
            final CssRedisClient client)
    {
        super(cacheManager, poolName, version, initialCapacity);
        // 不再使用，清空
        this.indexDatas = null;
        this.groupIndexDatas = null;
        this.kvUtils = new CssRedisCacheKeyValueUtils(poolName, false, true);
        this.client = client;
        // 元数据
        this.poolMetadata = new CachePoolMetadata(poolName, version, client);
    }
    
    // 再生命周期方法中添加元数据逻辑
    public void beginLoadData()
    {
        super.beginLoadData();
        // The pool description must be set before the metadata's beginLoadData so the load starts
        // with the table, SQL, columns and version on record.
        this.poolMetadata.setCachePoolInfo(this.getCachePoolInfo());
        this.poolMetadata.beginLoadData();
    }
    
    public void endLoadData()
    {
        super.endLoadData();
        // false marks a successful load; errorLoadData passes true.
        this.poolMetadata.endLoadData(false);
    }
    
    public void errorLoadData()
    {
        super.errorLoadData();
        this.poolMetadata.endLoadData(true);
    }
    
    // 不支持懒加载
    public void setLazyLoad(boolean lazyLoad)
    {
        // Whatever the caller passes, the base class stores false.
        super.setLazyLoad(false);
    }
    
    // 不支持懒加载
    public boolean isLazyLoad()
    {
        return false;
    }
    
    // 不支持的API
    private void notSupport()
    {
        throw new CssException("RedisLoad缓存不支持此操作");
    }
    
    public void putIndexData(Object key, Map<String, Object> value, int timeoutSeconds)
    {
        String k = this.kvUtils.getKey(key);
        String v = this.kvUtils.valueToString(value);
        // 存数据
        if (timeoutSeconds > 0)
        {
            this.client.set(k, v, timeoutSeconds);
        }
        else
        {
            this.client.set(k, v);
        }
        // 行数累加
        this.indexDataRowCount++;
        // 添加元数据
        this.poolMetadata.addDataKey(k, String.valueOf(this.indexDataRowCount));
    }
    
    public void putIndexDatas(Map<Object, Map<String, Object>> kvs, int timeoutSeconds)
    {
        List<String> keys = new ArrayList<>();
        Map<byte[], byte[]> jsonKvs = new HashMap<>();
        kvs.forEach((k, v) -> {
            String key = this.kvUtils.getKey(k);
            // Keys and values are encoded to bytes by the client so the batch can go out in one
            // mSet.
            jsonKvs.put(this.client.encode(key), this.client.encode(this.kvUtils.valueToString(v)));
            keys.add(key);
        });
        // Redis MSET cannot set an expiry, so with a timeout each pair is written by its own SET.
        if (timeoutSeconds > 0)
        {
            jsonKvs.forEach((k, v) -> {
                this.client.set(k, v, timeoutSeconds);
            });
        }
        else
        {
            this.client.mSet(jsonKvs);
        }
        // Adds the batch size even when some keys were already written, so overwrites inflate the
        // count.
        this.indexDataRowCount += kvs.size();
        // 添加元数据
        this.poolMetadata.addDataKeys(keys.toArray(new String[0]));
    }
    
    public Map<String, Object> getIndexData(Object key)
    {
        String v = this.client.get(this.kvUtils.getKey(key));
        return (Map) this.kvUtils.stringToValue(v);
    }
    
    public Map<Object, Map<String, Object>> getIndexDatas(List<Object> keys)
    {
        Map<Object, Map<String, Object>> map = new HashMap<>();
        String[] jsonKeys = new String[keys.size()];
        for (int i = 0; i < keys.size(); i++)
        {
            jsonKeys[i] = this.kvUtils.getKey(keys.get(i));
        }
        // Values are paired with the requested keys by position, so this relies on mGet returning
        // one entry per key in request order. Unlike getGroupIndexDatas, entries are kept even
        // when the converted value is null.
        List<String> values = this.client.mGet(jsonKeys);
        for (int i = 0; i < values.size(); i++)
        {
            map.put(keys.get(i), (Map) this.kvUtils.stringToValue(values.get(i)));
        }
        return map;
    }
    
    public Map<String, Object> removeIndexData(Object key)
    {
        // Always throws, so the return below is never reached.
        this.notSupport();
        return null;
    }
    
    public List<Map<String, Object>> getAllIndexData()
    {
        this.notSupport();
        return null;
    }
    
    public int getIndexRowCount()
    {
        return this.indexDataRowCount;
    }
    
    public void updateAllIndexDatas(Map<Object, Map<String, Object>> values)
    {
        this.putIndexDatas(values, -1);
        // Overwrites the count that putIndexDatas just raised: 10 earlier puts followed by a batch
        // of 4 leaves 4.
        this.indexDataRowCount = values.size();
    }
    
    public void setGroupIndexData(Object key, List<Map<String, Object>> values, int timeoutSeconds)
    {
        String k = this.kvUtils.getGroupKey(key);
        String v = this.kvUtils.valueToString(values);
        // 存数据
        if (timeoutSeconds > 0)
        {
            this.client.set(k, v, timeoutSeconds);
        }
        else
        {
            this.client.set(k, v);
        }
        // 添加到集合总
        this.groupIndexDataKeys.add(k);
        // 添加元数据
        this.poolMetadata.addDataKey(k);
    }
    
    public List<Map<String, Object>> getGroupIndexData(Object key)
    {
        String v = this.client.get(this.kvUtils.getGroupKey(key));
        return (List) this.kvUtils.stringToValue(v);
    }
    
    public Map<Object, List<Map<String, Object>>> getGroupIndexDatas(List<Object> keys)
    {
        Map<Object, List<Map<String, Object>>> m = new HashMap<>();
        // Issues one Redis GET per key instead of a batch; keys with no stored list are left out
        // of the result.
        keys.forEach(key -> {
            List<Map<String, Object>> v = this.getGroupIndexData(key);
            if (v != null)
            {
                m.put(key, v);
            }
        });
        return m;
    }
    
    public List<Map<String, Object>> removeGroupIndexData(Object key)
    {
        this.notSupport();
        return null;
    }
    
    public Map<Object, List<Map<String, Object>>> getAllGroupIndexData()
    {
        this.notSupport();
        return null;
    }
    
    public void updateAllGroupIndexDatas(Map<Object, List<Map<String, Object>>> values)
    {
        values.forEach((k, v) -> {
            this.setGroupIndexData(k, v, -1);
        });
        // Replaces the set with this batch's keys only, so group keys written earlier stop being
        // counted.
        this.groupIndexDataKeys = values.keySet().stream().map(this.kvUtils::getGroupKey).collect(Collectors.toSet());
    }
    
    public int getGroupIndexCount()
    {
        return this.groupIndexDataKeys.size();
    }

    @Override
    public void updateAllTreeIndexDatas(Map<Object, List<Map<String, Object>>> values,
            Map<Object, List<String>> keyInfo)
    {
        this.updateAllGroupIndexDatas(values);
        keyInfo.forEach((k, v) -> {
            // Tree key information goes only to the metadata, with both the key and its list of
            // strings serialized.
            this.poolMetadata.addDataTreeKey(this.kvUtils.valueToString(k), this.kvUtils.valueToString(v));
        });
    }
    
    /**
     * Returns the pool's configuration as JSON; beginLoadData passes it to the metadata before
     * each load.
     */
    private String getCachePoolInfo()
    {
        CachePoolInfo cachePoolInfo = new CachePoolInfo();
        cachePoolInfo.setTableName(this.poolName);
        cachePoolInfo.setDataQuerySql(this.getQuerySql());
        cachePoolInfo.setIndexColumns(this.getIndexColumns());
        cachePoolInfo.setGroupIndexColumns(this.getGroupIndexColumns());
        cachePoolInfo.setQueryFromDb(this.isQueryFromDb());
        cachePoolInfo.setVersion(this.getVersion());
        return CssJsonUtils.toJson(cachePoolInfo);
    }
}
