/*
 * Fetches the configuration rows for one cache name by delegating to CssCacheConfigDao. The table
 * defaults to t_xt_hcbxx when none is given.
 */
package com.zaldavan.springframework.core.cache.dataloader;

import com.zaldavan.springframework.core.cache.dao.CssCacheConfigDao;
import com.zaldavan.springframework.core.cache.pojo.domain.TxtHcbxxDO;
import com.zaldavan.springframework.core.common.exception.CssException;

import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

/**
 * 默认的配置信息加载器
 */
public class DBCacheConfigInfoLoader extends AbsCacheConfigInfoLoader {

     private final DataSource dataSource;
     private final String cacheName;
     private final String configTable;

     public DBCacheConfigInfoLoader(DataSource dataSource,String cacheName){
         this(dataSource,cacheName,"t_xt_hcbxx");
     }

     public DBCacheConfigInfoLoader(DataSource dataSource,String cacheName,String configTable){
         this.dataSource = dataSource;
         this.cacheName = cacheName;
         this.configTable = configTable;
     }

    /***
     * 查询缓存配置表
     * @return
     */
    @Override
    public List<TxtHcbxxDO> queryConfigInfos() {
        // A new dao, and with it a new JdbcTemplate, is built on every call, so nothing is kept
        // between calls.
        final CssCacheConfigDao configDao = new CssCacheConfigDao(dataSource,this.configTable);
        try {
            return configDao.queryDO(cacheName);
        } catch (SQLException e) {
            // The checked SQLException is wrapped in CssException, and the message names the
            // configured table.
            throw new CssException("查询缓存表"+this.configTable+"数据时出错",e);
        }
    }
}
