/*
 * Holds one css.redis.<name> block: the server url and password, connect and socket timeouts, a
 * free-form pool settings map, and the interval and timeout of a liveness probe.
 */
package com.zaldavan.springframework.core.redis;

import java.util.Map;

/**
 * css.redis.<name>.* 的redis配置
 */
public class CssRedisProperties {

    private String url;

    private String password;

    /**
     * Both timeouts default to 2000; they are Integer, so a setter can also set them to null.
     */
    private Integer connectionTimeout = 2000;

    private Integer soTimeout = 2000;

    /**
     * Has no default, so it is null when no pool settings are given.
     */
    private Map<String, String> poolConfig;

    /**
     * Has no default, so it reads 0 unless configured.
     */
    private int liveProbInterval;

    /**
     * Defaults to 1000 when not configured.
     */
    private int liveProbTimeout = 1000;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public Integer getSoTimeout() {
        return soTimeout;
    }

    public void setSoTimeout(Integer soTimeout) {
        this.soTimeout = soTimeout;
    }

    public Map<String, String> getPoolConfig() {
        return poolConfig;
    }

    public void setPoolConfig(Map<String, String> poolConfig) {
        this.poolConfig = poolConfig;
    }

    public int getLiveProbInterval() {
        return liveProbInterval;
    }

    public void setLiveProbInterval(int liveProbInterval) {
        this.liveProbInterval = liveProbInterval;
    }

    public int getLiveProbTimeout() {
        return liveProbTimeout;
    }

    public void setLiveProbTimeout(int liveProbTimeout) {
        this.liveProbTimeout = liveProbTimeout;
    }
}
