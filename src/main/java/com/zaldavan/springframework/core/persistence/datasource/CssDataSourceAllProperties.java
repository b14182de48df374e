/*
 * Binds configuration under the css prefix, so each entry below css.datasources becomes one named
 * CssDataSourceProperties for the manager to build.
 */
package com.zaldavan.springframework.core.persistence.datasource;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "css")
public class CssDataSourceAllProperties {

    /**
     * Starts as an empty map, which the manager treats the same as null: no data sources are
     * configured.
     */
    private Map<String, CssDataSourceProperties> datasources = new LinkedHashMap<String, CssDataSourceProperties>();

    public Map<String, CssDataSourceProperties> getDatasources() {
        return datasources;
    }

    public void setDatasources(Map<String, CssDataSourceProperties> datasources) {
        this.datasources = datasources;
    }
}
