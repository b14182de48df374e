/*
 * Lets callers use DynamicRoutingDataSource without needing that library at runtime. A static
 * block records whether the class can be loaded, and both methods back off when it cannot.
 */
package com.zaldavan.springframework.core.persistence.datasource;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;

import java.util.Objects;

import javax.sql.DataSource;

/**
 * 支持com.baomidou.dynamic框架动态数据源
 * 
 */
public class CssDynamicDataSourceSupport {

    /**
     * Set only by the static block; it stays false when Class.forName throws.
     */
    private static volatile boolean hasDynamicRoutingDataSource = false;

    static {
        try {
            // Passing false for initialize checks that the class loads without running its static
            // setup.
            Class.forName("com.baomidou.dynamic.datasource.DynamicRoutingDataSource", false,
                CssDynamicDataSourceSupport.class.getClassLoader());
            hasDynamicRoutingDataSource = true;
        } catch (Exception e) {
        }
    }

    public static boolean isDynamicDataSource(DataSource dataSource) {
        if (!hasDynamicRoutingDataSource) {
            return false;
        }
        return dataSource instanceof DynamicRoutingDataSource;
    }

    public static DataSource getDataSource(DataSource dataSource, String name) {
        if (!hasDynamicRoutingDataSource) {
            // Without the library this returns null, which the manager reports as not found.
            return null;
        }
        // A null dataSource throws here, and a DataSource that is not a router fails at the cast.
        Objects.requireNonNull(dataSource, "未获取到DynamicRoutingDataSource，数据源不能为空");
        return ((DynamicRoutingDataSource)dataSource).getDataSource(name);
    }
}
