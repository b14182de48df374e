/*
 * Serializable, read-only description of one cache pool: its table and cache names, loading SQL,
 * index and group-index columns, default-value column, version and a database-query flag.
 */
package com.zaldavan.springframework.core.ext.dmcs.service.bean;

import java.io.Serializable;

/**
 * 缓存表信息
 */
public class DmcsTableInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	private String tableName;
	private String cacheName;
	private String dataQuerySql;
	@Deprecated
	private String rowCount;
	private String[] indexColumns;
	private String defaultValueColumn;
	private String version;
	private boolean queryFromDb;
	
	private String[] groupIndexColumns;

	public String getTableName() {
		return tableName;
	}

	public String getCacheName() {
		return cacheName;
	}

	public String getDataQuerySql() {
		return dataQuerySql;
	}
	
	public String getRowCount() {
		return rowCount;
	}

	public String getDefaultValueColumn() {
		return defaultValueColumn;
	}

	public String getVersion() {
		return version;
	}
	
	public boolean isQueryFromDb() {
		return queryFromDb;
	}

	/**
	 * Returns the array itself, not a copy, so changes made by a caller show up in this object;
	 * the same holds for the group index columns.
	 */
	public String[] getIndexColumns() {
		return indexColumns;
	}
	
	public String[] getGroupIndexColumns() {
		return groupIndexColumns;
	}
}
