/*
 * Runs caller-supplied SQL and turns each result row into a map keyed by the upper-cased column
 * name. Callers can stream every row to an IRowProcessor, fetch only the first row, or collect a
 * single column as typed values. Both map-returning paths share mapMapper, so their keys follow
 * the same upper-case naming.
 */
package com.zaldavan.springframework.core.cache.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.SingleColumnRowMapper;

/**
 * 执行查询sql语句的dao
 */
public class CssCacheDataDao {

    private final JdbcTemplate jdbcTemplate;
    private final ColumnMapRowMapper mapMapper;
    private final ResultSetExtractor<Map<String,Object>> mapResultSetExtractor;
    public CssCacheDataDao(DataSource dataSource){
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        // createColumnMap replaces Spring's default case-insensitive linked map with a plain
        // HashMap, so column order is lost and lookups must match case exactly. getColumnKey
        // upper-cases names, so a column "code" is stored under "CODE".
        this.mapMapper = new ColumnMapRowMapper() {
            @Override
            protected Map<String, Object> createColumnMap(int columnCount) {
                return new HashMap<>(columnCount);
            }

            @Override
            protected String getColumnKey(String columnName) {
                return columnName.toUpperCase();
            }
        };

        // Only the first row is mapped and any further rows are ignored. An empty result yields
        // null.
        mapResultSetExtractor = new ResultSetExtractor<Map<String, Object>>() {
            @Override
            public Map<String, Object> extractData(ResultSet rs) throws SQLException, DataAccessException {
                if(rs.next()){
                    return mapMapper.mapRow(rs, 0);
                }else{
                    return null;
                }
            }
        };
    }

    /**
     * 查询缓存数据
     * @param sql
     * @param processor
     */
    @SuppressWarnings("all")
    public void queryMapRowsBySql(String sql, IRowProcessor<Map<String,Object>> processor,Object... args){

        // A new handler is created on every call, so rowNum starts at 0 for each query. Each row
        // map goes to the processor as soon as it is read, and no rows are collected here.
        RowCallbackHandler handler = new RowCallbackHandler() {
            int rowNum = 0;
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                Map<String,Object> row = mapMapper.mapRow(rs,rowNum++);
                processor.processRow(row);
            }
        };
        jdbcTemplate.query(sql,handler,args);
    }

    @SuppressWarnings("all")
    public Map<String,Object> queryMapRowBySql(String sql,Object... args){
        return jdbcTemplate.query(sql,mapResultSetExtractor,args);
    }

    /**
     * 获取查询结果集中各行某一个列的值
     * @param loadSql
     * @param elementType
     * @return
     */
    public <T> List<T> querySingleColumnBySql(String loadSql, Class<T> elementType, Object... args) {
        // SingleColumnRowMapper expects the result set to have exactly one column and converts
        // each value to elementType.
        return jdbcTemplate.query(loadSql,new SingleColumnRowMapper<T>(elementType),args);
    }

    /***
     * 行结果处理器
     * @param <T>
     */
    public interface IRowProcessor<T>{
        void processRow(T row);
    }
}
