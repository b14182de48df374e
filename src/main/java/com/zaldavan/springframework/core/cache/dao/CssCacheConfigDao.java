/*
 * Reads cache configuration rows from a table whose name is chosen at construction. Each row
 * becomes a TxtHcbxxDO by matching column names to bean properties. The query text is built once,
 * in the constructor.
 */
package com.zaldavan.springframework.core.cache.dao;

import com.zaldavan.springframework.core.cache.pojo.domain.TxtHcbxxDO;

import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 缓存配置表dao
 */
public class CssCacheConfigDao {
     //模板
    private final JdbcTemplate jdbcTemplate;
    private final BeanPropertyRowMapper<TxtHcbxxDO> hcbxxMapper;
    private final String configTable;
    private final String sqlQueryByCacheName;
    public CssCacheConfigDao(DataSource dataSource,String configTable){
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.hcbxxMapper = new BeanPropertyRowMapper<>(TxtHcbxxDO.class);
        this.configTable = configTable;
        // The table name is formatted into the SQL text, while the cache name is bound as a
        // parameter. Only rows whose xy_bj is 'Y' are selected.
        sqlQueryByCacheName = String.format("select * from %s where xy_bj = 'Y' and cache_name = ?", this.configTable);
    }
    /**
     * 执行sql查询缓存配置信息
     * @param cacheName
     * @return
     * @throws SQLException
     */
    public List<TxtHcbxxDO> queryDO(String cacheName) throws SQLException {
        // JdbcTemplate returns an empty list, not null, when no row matches.
        return jdbcTemplate.query(sqlQueryByCacheName, new Object[]{cacheName}, this.hcbxxMapper);
    }
}
