/*
 * Fills a cache pool from the database by streaming the pool's query rows and filing each row in
 * up to two places. The first is an index keyed by the index columns, written to the pool row by
 * row. The second is a set of groups keyed by the group index columns, gathered locally and handed
 * to the pool in one update at the end. Pools whose name contains "TREE" also collect each row's
 * CODE value per group and use the tree update instead.
 */
package com.zaldavan.springframework.core.cache.dataloader;

import com.zaldavan.springframework.core.cache.base.ICssCachePool;
import com.zaldavan.springframework.core.cache.dao.CssCacheDataDao;
import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.common.map.CssHashKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 默认的缓存数据加载器,根据缓存池的查询语句从数据库加载数据
 *
 */
public class DBCacheDataLoader extends AbsCacheDataLoader{

    private static final CssLogger log = CssLogger.getLogger(DBCacheDataLoader.class);
    private CssCacheDataDao dataDao;

    public DBCacheDataLoader(DataSource dataSource){
        dataDao = new CssCacheDataDao(dataSource);
    }
    /**
     * 加载缓存池数据
     *
     * @param pool
     */
    @Override
    public void loadPoolData(ICssCachePool pool) {
        // endLoadData runs only after a successful load. Any exception triggers errorLoadData and
        // is rethrown as CssException naming the pool, so every attempt is closed by exactly one
        // of the two callbacks.
        try{
            pool.beginLoadData();
            doLoadPoolData(pool);
            pool.endLoadData();
        }catch(Exception e){
            pool.errorLoadData();
            throw new CssException("加载缓存池"+pool.getPoolName()+"数据时出错",e);
        }

    }

    private void doLoadPoolData(ICssCachePool pool) {
        log.info("开始加载缓存池"+pool.getPoolName()+"数据");
        long startTime = System.currentTimeMillis();
        // LinkedHashMap keeps groups in the order their keys first appear in the result set.
        final Map<Object,List<Map<String,Object>>> groupDatas = new LinkedHashMap<>();
        final Map<Object, List<String>> treeMap = new HashMap<>();

        // The check is case-sensitive: "DICT_TREE" matches, but "dict_tree" does not.
        boolean isTree = pool.getPoolName().indexOf("TREE") > -1;
        dataDao.queryMapRowsBySql(pool.getQuerySql(), row -> {
            // Row keys are upper-cased by CssCacheDataDao and the lookup uses exact case, so an
            // index column configured in lower case is reported as missing.
            String[] indexColumns = pool.getIndexColumns();
            Object innerKey;
            if(indexColumns != null && indexColumns.length > 0){
                Object[] keys = new Object[indexColumns.length];
                String indexColumn;
                for(int i = 0;i<indexColumns.length;i++){
                    indexColumn = indexColumns[i];
                    if(!row.containsKey(indexColumn)){
                        throw new CssException(String.format("缓存表%s查询结果集中不存在%s列，请检查数据索引列配置",pool.getPoolName(),indexColumn));
                    }
                    keys[i] = row.get(indexColumn);
                    // A null index value aborts the whole load, whereas null group values below
                    // are tolerated.
                    if(keys[i] == null){
                        throw new CssException(String.format("缓存表%s索引列%s的值为空",pool.getPoolName(),indexColumn));
                    }

                }
                // With one column the raw value is the key, so a row with ID 7 is stored under 7.
                // With two or more columns the values are wrapped together in a CssHashKey.
                innerKey = keys.length > 1? new CssHashKey(keys):keys[0];
                // A timeout of -1 means the entry never expires.
                pool.putIndexData(innerKey, row,-1);

            }

            String[] groupIndexColumns = pool.getGroupIndexColumns();
            if(groupIndexColumns != null && groupIndexColumns.length > 0){
                Object[] keys = new Object[groupIndexColumns.length];
                String indexColumn;
                for(int i = 0;i<groupIndexColumns.length;i++){
                    indexColumn = groupIndexColumns[i];
                    if(!row.containsKey(indexColumn)){
                        throw new CssException(String.format("缓存表%s查询结果集中不存在%s列，请检查数据分组索引列配置",pool.getPoolName(),indexColumn));
                    }
                    keys[i] = row.get(indexColumn);
                    if(keys[i] == null){
                        log.warn(String.format("缓存表%s分组索引列%s的值为空",pool.getPoolName(),indexColumn));
                        // Every null group value becomes the string "NULL", so such rows share one
                        // group with any row whose real value is "NULL".
                        keys[i] ="NULL";
                    }
                }
                innerKey = keys.length > 1? new CssHashKey(keys):keys[0];
                groupDatas.putIfAbsent(innerKey,new ArrayList<>());
                groupDatas.get(innerKey).add(row);
                // treeMap's list for a group grows in step with that group's row list, so the nth
                // code belongs to the nth row.
                if(isTree){
                    treeMap.putIfAbsent(innerKey,new ArrayList<>());
                    // CODE列的值按原类型存入，可能为null
                    ((List) treeMap.get(innerKey)).add(row.get("CODE"));
                }

            }

        });

        // treeMap is filled only when group columns are configured, so a TREE pool without them,
        // or with no rows, takes the plain group update.
        if(isTree && treeMap != null && treeMap.size() > 0){
            pool.updateAllTreeIndexDatas(groupDatas,treeMap);
        }else{
            pool.updateAllGroupIndexDatas(groupDatas);
        }

        long endTime = System.currentTimeMillis();
        // The counts are read back from the pool after the final update.
        log.info(String.format("成功加载缓存表%s,索引数据%s条,分组数%s个,耗时%s毫秒", pool.getPoolName(), pool.getIndexRowCount(),pool.getGroupIndexCount(), endTime - startTime));

    }
}
