/*
 * A mutable holder for a single DataSource, which stays null until setDataSource is called.
 */
package com.zaldavan.springframework.core.persistence.datasource;

import javax.sql.DataSource;

/**
 * 数据源的持有对象
 */
public class CssDataSourceBean {

    private DataSource dataSource;

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}
