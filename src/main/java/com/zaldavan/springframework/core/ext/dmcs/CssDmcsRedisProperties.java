/*
 * Holds the css.dmcs settings: a flat string map of Redis settings, a preloadTable list, a
 * cluster-listen switch defaulting to true, a class name, and a check period defaulting to 30.
 * buildCssRedisProperties turns the map into a CssRedisProperties. It returns null when the map is
 * missing or empty.
 */
package com.zaldavan.springframework.core.ext.dmcs;

import com.zaldavan.springframework.core.redis.CssRedisProperties;

import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix="css.dmcs")
public class CssDmcsRedisProperties {
	public static final String DEFAULT_REDIS_NAME = "def_dmcs_redis";
	
	
	
	/**
	 * Raw key/value pairs; only url, password and the timeout keys are read by name, and the whole
	 * map is also handed on as pool configuration.
	 */
	private Map<String, String> redis;
    
	public Map<String, String> getRedis(){
		return this.redis;
	}
	
	public void setRedis(Map<String, String> redis) {
        this.redis = redis;
    }
    
    
    public List<String> preloadTable;
    
    public List<String> getPreloadTable() {
    	return preloadTable;
    }
    public void setPreloadTable(List<String> preloadTable) {
    	this.preloadTable = preloadTable;
    }
    
    
    /**
     * Public and read directly as a field by CssExtDmcsComponent.start instead of through
     * isStartClusterListen.
     */
    public boolean startClusterListen = true;
    
    public boolean isStartClusterListen() {
		return startClusterListen;
	}
	public void setStartClusterListen(boolean startClusterListen) {
		this.startClusterListen = startClusterListen;
	}

    
	
    public String refreshExtendClass;
    
    public void setRefreshExtendClass(String refreshExtendClass) {
    	this.refreshExtendClass = refreshExtendClass;
    }
    public String getRefreshExtendClass() {
    	return this.refreshExtendClass;
    }
    
    
    
    
    
    public long timerCheckPeriod = 30l;
    
	public long getTimerCheckPeriod() {
		return timerCheckPeriod;
	}
	public void setTimerCheckPeriod(long timerCheckPeriod) {
		this.timerCheckPeriod = timerCheckPeriod;
	}
    
	
	
    public CssRedisProperties buildCssRedisProperties() {
    	if (redis == null || redis.isEmpty()) {
    		return null;
    	}
    	
    	CssRedisProperties redis = new CssRedisProperties();
    	redis.setUrl(this.redis.get("url"));
    	redis.setPassword(this.redis.get("password"));
    	// The camelCase key wins: with both soTimeout and so-timeout present only soTimeout is
    	// used. A non-numeric value makes Integer.valueOf throw NumberFormatException.
    	if (this.redis.get("soTimeout") != null)
    		redis.setSoTimeout(Integer.valueOf(this.redis.get("soTimeout")));
    	else if (this.redis.get("so-timeout") != null)
    		redis.setSoTimeout(Integer.valueOf(this.redis.get("so-timeout")));
    	if (this.redis.get("connectionTimeout") != null)
    		redis.setConnectionTimeout(Integer.valueOf(this.redis.get("connectionTimeout")));
    	else if (this.redis.get("connection-timeout") != null)
    		redis.setConnectionTimeout(Integer.valueOf(this.redis.get("connection-timeout")));
    	// The entire map is passed, including url, password and the timeout keys already read
    	// above.
    	redis.setPoolConfig(this.redis);
    	
    	return redis;
    }
}
