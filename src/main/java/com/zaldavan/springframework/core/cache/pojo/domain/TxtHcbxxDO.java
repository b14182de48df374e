/*
 * Plain serializable bean describing one cached table: its table and cache names, the SQL used to
 * load its data, index, group-index and default-value column settings, a version and several
 * string flags. It holds no logic. Every field is a String read and written through a matching
 * getter and setter, so any parsing of column lists or flag values happens in the code that reads
 * the bean.
 */
package com.zaldavan.springframework.core.cache.pojo.domain;

import java.io.Serializable;

/**
 * 缓存表信息
 * 
 * @ClassName: TxtHcbxxDO
 */
public class TxtHcbxxDO implements Serializable
{
    /**
     * Kept fixed at 1L; changing it makes instances serialized with the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;
    
    private String tableName;
    
    private String cacheName;
    
    private String dataQuerySql;
    
    @Deprecated
    private String rowCount;
    
    /**
     * Column settings are each kept as one raw String, not split into a list here.
     */
    private String indexColumns;
    
    private String defaultValueColumn;
    
    private String version;
    
    private String xyBj;
    
    private String generateJson;
    
    /**
     * Like the other switches, this is stored as text rather than a boolean, so null, empty and
     * any spelling of a value reach the caller unchanged.
     */
    private String queryFromDb;
    
    private String groupIndexColumns;
    
    public String getTableName()
    {
        return tableName;
    }
    
    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }
    
    public String getCacheName()
    {
        return cacheName;
    }
    
    public void setCacheName(String cacheName)
    {
        this.cacheName = cacheName;
    }
    
    public String getDataQuerySql()
    {
        return dataQuerySql;
    }
    
    public void setDataQuerySql(String dataQuerySql)
    {
        this.dataQuerySql = dataQuerySql;
    }
    
    public String getRowCount()
    {
        return rowCount;
    }
    
    public void setRowCount(String rowCount)
    {
        this.rowCount = rowCount;
    }
    
    public String getIndexColumns()
    {
        return indexColumns;
    }
    
    public void setIndexColumns(String indexColumns)
    {
        this.indexColumns = indexColumns;
    }
    
    public String getDefaultValueColumn()
    {
        return defaultValueColumn;
    }
    
    public void setDefaultValueColumn(String defaultValueColumn)
    {
        this.defaultValueColumn = defaultValueColumn;
    }
    
    public String getVersion()
    {
        return version;
    }
    
    public void setVersion(String version)
    {
        this.version = version;
    }
    
    public String getXyBj()
    {
        return xyBj;
    }
    
    public void setXyBj(String xyBj)
    {
        this.xyBj = xyBj;
    }
    
    public String getGenerateJson()
    {
        return generateJson;
    }
    
    public void setGenerateJson(String generateJson)
    {
        this.generateJson = generateJson;
    }
    
    public String getQueryFromDb()
    {
        return queryFromDb;
    }
    
    public void setQueryFromDb(String queryFromDb)
    {
        this.queryFromDb = queryFromDb;
    }
    
    public String getGroupIndexColumns()
    {
        return groupIndexColumns;
    }
    
    public void setGroupIndexColumns(String groupIndexColumns)
    {
        this.groupIndexColumns = groupIndexColumns;
    }
}
