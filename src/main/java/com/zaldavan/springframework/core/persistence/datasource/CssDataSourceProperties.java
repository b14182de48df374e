/*
 * Holds one css.datasources.<name> block: the pool type, JDBC driver class, url and credentials,
 * plus a free-form hikari map of extra string settings. No field has a default, the hikari map
 * included, so any absent value reads as null.
 */
package com.zaldavan.springframework.core.persistence.datasource;

import java.util.Map;

/**
 * css.datasources.<name>.* 的数据源配置
 */
public class CssDataSourceProperties {

    private String type;

    private String driverClassName;

    private String url;

    private String username;

    private String password;

    /**
     * Extra settings kept as string pairs; it is null, not empty, when no hikari entries are
     * configured.
     */
    private Map<String, String> hikari;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Map<String, String> getHikari() {
        return hikari;
    }

    public void setHikari(Map<String, String> hikari) {
        this.hikari = hikari;
    }
}
