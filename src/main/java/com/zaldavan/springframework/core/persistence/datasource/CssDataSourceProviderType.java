/*
 * Names the three places a DataSource can come from; parse maps a configuration string to one of
 * them.
 */
package com.zaldavan.springframework.core.persistence.datasource;

import com.zaldavan.springframework.core.common.exception.CssException;

/**
 * 数据源提供者类型
 * 
 */
public enum CssDataSourceProviderType {

    // css框架自身提供的数据源
    Css,
    // 支持baomidou框架多数据源
    Dynamic,
    // spring框架提供的数据源
    Spring;

    /**
     * Case is ignored, so "Spring" and "SPRING" both give Spring. Null or any other text throws
     * CssException.
     */
    public static CssDataSourceProviderType parse(String type) {
        if ("css".equalsIgnoreCase(type)) {
            return Css;
        } else if ("spring".equalsIgnoreCase(type)) {
            return Spring;
        } else if ("dynamic".equalsIgnoreCase(type)) {
            return Dynamic;
        } else {
            throw new CssException("不支持的数据源提供方类型" + type);
        }

    }

}
