package com.zaldavan.springframework.core.cache.base;

import java.util.List;
import java.util.Map;

/***
 * 缓存池基类
 * V:缓存数据类型
 */
public interface ICssCachePool<V> {

    /**
     * 获取缓存池名称
     * @return
     */
    String getPoolName();

    /**
     * 获取缓存池版本，用来标识缓存更新时状态的改变
     * @return
     */
    String getVersion();

    /**
     * 设置缓存池版本号
     * @param version
     */
    void setVersion(String version);
    /**
     * 获取缓存池的缓存管理器
     * @return
     */
    ICssCacheManager getCacheManager();

    /**
     * 清空缓存池数据
     */
    void clear();

    /**
     * 设置是否已经加载数据
     * @param dataLoaded
     */
    void setDataLoaded(boolean dataLoaded);

    /**
     * 是否已经加载完成
     * @return true/false
     */
    boolean isDataLoaded();

    /**
     * 设置缓存对应的查询语句
     * @param querySql
     */
    void setQuerySql(String querySql);

    /**
     * 获取缓存对应表的查询语句
     * @return
     */
    String getQuerySql();

    /**
     * 设置缓存是否从数据库加载数据
     * @param queryFromDb
     */
    void setQueryFromDb(boolean queryFromDb);

    /**
     * 该缓存数据是否从数据库加载数据
     * @return
     */
    boolean isQueryFromDb();
    /**
     * 设置缓存索引列
     * @param indexColumns
     */
    void setIndexColumns(String[] indexColumns);

    /**
     * 获取缓存索引列
     * @return
     */
    String[] getIndexColumns();

    /***
     * 设置缓存分组索引列
     * @param groupIndexColumns
     */
    void setGroupIndexColumns(String[] groupIndexColumns);

    /**
     * 获取缓存分组索引列
     * @return
     */
    String[] getGroupIndexColumns();

    /**
     * 设置缓存是否为懒加载
     * @param lazyLoad
     */
    void setLazyLoad(boolean lazyLoad);

    /**
     * 获取缓存是否为懒加载
     * @return
     */
    boolean isLazyLoad();
    /**
     * 加载缓存数据前触发事件
     */
    void beginLoadData();

    /**
     * 加载缓存数据后触发事件
     */
    void endLoadData();

    /**
     * 加载缓存数据出错时触发事件
     */
    void errorLoadData();

    /**
     * 添加缓存索引数据
     * @param key
     * @param data
     * @param timeout -1表示永不过期，大于-1则设置过期时间为timeout
     */
    void putIndexData(Object key,V data,int timeout);

    /**
     * 批量添加缓存索引数据
     * @param datas
     * @param timeout
     */
    void putIndexDatas(Map<Object,V> datas,int timeout);
    /**
     * 获取缓存索引数据
     * @param key
     * @return
     */
    V getIndexData(Object key);

    /**
     * 批量获取缓存索引数据
     * @param keys
     * @return -- Map中的value为null表示无数据
     */
    Map<Object,V> getIndexDatas(List<Object> keys);

    /**
     * 删除缓存数据
     * @param key
     * @return
     */
    V removeIndexData(Object key);

    /**
     * 获取缓存中所有索引数据
     * @return
     */
    List<V> getAllIndexData();

    /**
     * 更新缓存中所有数据
     * @param datas
     */
    void updateAllIndexDatas(Map<Object,V> datas);

    /**
     * 当前缓存池中索引数量
     * @return
     */
    int getIndexRowCount();

    //*********************分组缓存数据操作******************************************

    /***
     * 设置缓存分组数据
     * @param key
     * @param dataList
     * @param timeout -- 大于-1则为过期时间
     */
    void setGroupIndexData(Object key,List<V> dataList,int timeout);

    /**
     * 获取缓存分组数据
     * @param key
     * @return
     */
    List<V> getGroupIndexData(Object key);

    /**
     * 批量获取缓存分组数据
     * @param keys
     * @return -- Map中的value为null表示无数据
     */
    Map<Object,List<V>> getGroupIndexDatas(List<Object> keys);

    /**
     * 删除缓存分组数据
     * @param key
     * @return
     */
    List<V> removeGroupIndexData(Object key);

    /**
     * 获取缓存中所有分组数据
     * @return
     */
    Map<Object,List<V>> getAllGroupIndexData();

    /**
     * 更新缓存分组
     * @param groupDatas--key为索引值，value为该分组的数据列表
     */
    void updateAllGroupIndexDatas(Map<Object,List<V>> groupDatas);

    /**
     * 当前缓存池中索引分组数量
     * @return
     */
    int getGroupIndexCount();

    //*********************层次缓存数据操作******************************************
    /**
     * 更新缓存中DictTree数据
     * @param groupDatas--key为索引值，value为该分组的数据列表
     * @param treeMap treeMap-key为索引值，value为list中数据的code
     */
    void updateAllTreeIndexDatas(Map<Object, List<V>> groupDatas, Map<Object, List<String>> treeMap);
}
