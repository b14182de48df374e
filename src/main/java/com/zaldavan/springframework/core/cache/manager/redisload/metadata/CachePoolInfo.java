/*
 * Plain mutable holder describing one cache pool: source table, cache name, query text, index and
 * group index columns, default value column, version and whether its data is queried from a
 * database. It has no logic of its own. Every setter stores its argument as given and every getter
 * returns it unchanged, so nulls pass straight through.
 */
package com.zaldavan.springframework.core.cache.manager.redisload.metadata;

/**
 * 代表Redis中一个缓存池, 具体的字段详细见其set方法注释
 */
public class CachePoolInfo {
	private static final long serialVersionUID = 1L;

	/**
	 * 缓存取的来源表名
	 */
	private String tableName;
	/**
	 * 缓存的名字，用于拼CACHEPOOLKEY, 如: CACHEPOOLKEY_参数 进行查询
	 */
	private String cacheName;
	/**
	 * 数据来源的查询SQL (其实只是查询的字段和表名, 其他where 之类的条件不会加进缓存中)
	 */
	private String dataQuerySql;
	/**
	 * 数据量多少行, 在缓存不能的情况下提前预估数据大小, 决定是否不缓存
	 */
	@Deprecated
	private String rowCount;
	/**
	 * 在正式的缓存池元数据中出现, 用来根据这两个字段进行数据查询的
	 */
	private String[] indexColumns;
	/** 默认值列 */
	private String defaultValueColumn;
	/**
	 * 缓存池版本号
	 */
	private String version;
	/** 该缓存池的数据是从数据查询出来, 还是从文件中读取出来 */
	private boolean queryFromDb;

	/** 树缓存时, 能找到相同分组下的数据的分组字段名 */
	private String[] groupIndexColumns;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getCacheName() {
		return cacheName;
	}

	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}

	public String getDataQuerySql() {
		return dataQuerySql;
	}

	public void setDataQuerySql(String dataQuerySql) {
		this.dataQuerySql = dataQuerySql;
	}

	public String getRowCount() {
		return rowCount;
	}

	public void setRowCount(String rowCount) {
		this.rowCount = rowCount;
	}

	public String getDefaultValueColumn() {
		return defaultValueColumn;
	}

	public void setDefaultValueColumn(String defaultValueColumn) {
		this.defaultValueColumn = defaultValueColumn;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Defaults to false until setQueryFromDb is called.
	 */
	public boolean isQueryFromDb() {
		return queryFromDb;
	}

	public void setQueryFromDb(boolean queryFromDb) {
		this.queryFromDb = queryFromDb;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes a caller makes to its elements show
	 * up in this object.
	 */
	public String[] getIndexColumns() {
		return indexColumns;
	}

	/**
	 * Keeps the caller's array reference. Later changes to that array change this pool's index
	 * columns.
	 */
	public void setIndexColumns(String[] indexColumns) {
		this.indexColumns = indexColumns;
	}

	public String[] getGroupIndexColumns() {
		return groupIndexColumns;
	}

	public void setGroupIndexColumns(String[] groupIndexColumns) {
		this.groupIndexColumns = groupIndexColumns;
	}

}
