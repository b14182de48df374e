/*
 * Binds settings under the css.consistent prefix: an on/off switch that is off by default, a data
 * source name, a provider bean name, and an interval and an offset for each of the three jobs
 * (retry, rollback and copy).
 */
package com.zaldavan.springframework.core.consistent;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = CssConsistentProperties.PREFIX)
public class CssConsistentProperties {
	
	public static final String PREFIX = "css.consistent";
	
	// 是否启用一致性组件，true才会启用
	private boolean enable = false;
	
	// 使用的事务表数据源名称
	private String datasource;
	
	// provider的名字，即实现了相关接口的bean的名字
	private String provider;

    
	// 分布式消息事务  <=======================================================================================
    
    // 控制重试查询定时任务的 启动间隔，默认20
    private int retryInterval = 20;

    // 控制重试查询的offset查询片。默认 20
    private int retryOffset = 20;
    
    // 控制回滚 启动间隔，默认20
    private int rollbackInterval = 20;
    
    // 控制回滚查询的offset查询片。默认 20
    private int rollbackOffset = 20;
    
    // 控制复制tx到tx_ls定时任务的 启动间隔，默认240
    private int copyInterval = 240;
    
    // 控制复制查询的offset查询片。默认 120
    private int copyOffset = 120;


	/**
	 * CssConsistentComponent reads this flag in both start and stop; with the default false,
	 * neither method does anything.
	 */
	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public int getRetryInterval() {
		return retryInterval;
	}

	public void setRetryInterval(int retryInterval) {
		this.retryInterval = retryInterval;
	}

	public int getRollbackInterval() {
		return rollbackInterval;
	}

	public void setRollbackInterval(int rollbackInterval) {
		this.rollbackInterval = rollbackInterval;
	}

	public int getCopyInterval() {
		return copyInterval;
	}

	public void setCopyInterval(int copyInterval) {
		this.copyInterval = copyInterval;
	}

	public String getDatasource() {
		return datasource;
	}

	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public int getCopyOffset() {
		return copyOffset;
	}

	public void setCopyOffset(int copyOffset) {
		this.copyOffset = copyOffset;
	}

	public int getRetryOffset() {
		return retryOffset;
	}

	public void setRetryOffset(int retryOffset) {
		this.retryOffset = retryOffset;
	}

	public int getRollbackOffset() {
		return rollbackOffset;
	}

	public void setRollbackOffset(int rollbackOffset) {
		this.rollbackOffset = rollbackOffset;
	}

}
