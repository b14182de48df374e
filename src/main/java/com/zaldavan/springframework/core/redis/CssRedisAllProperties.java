/*
 * Binds each entry under css.redis to a named CssRedisProperties. The Redis component builds one
 * pool per entry and takes the first in map order as the default.
 */
package com.zaldavan.springframework.core.redis;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ConfigurationProperties(prefix = "css")
public class CssRedisAllProperties {

    /**
     * redis配置，一个名字表示一个配置
     */
    @NestedConfigurationProperty
    private Map<String, CssRedisProperties> redis = new LinkedHashMap<String, CssRedisProperties>();

    /**
     * Returns the field's own map, so changes made through it affect what the component later
     * reads.
     */
    public Map<String, CssRedisProperties> getRedis() {
        return redis;
    }

    public void setRedis(Map<String, CssRedisProperties> redis) {
        this.redis = redis;
    }

}
