/*
 * Binds css.lock.etcd and css.lock.redis; each holds the client name passed to the matching
 * component, and setting either one, even to an empty string, enables locking.
 */
package com.zaldavan.springframework.core.lock;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 锁配置项
 */
@ConfigurationProperties(prefix = "css.lock")
public class CssLockProperties {

	private String etcd;

	private String redis;

	public boolean isEnabled() {
		return etcd != null || redis != null;
	}

	public String getEtcd() {
		return etcd;
	}

	public void setEtcd(String etcd) {
		this.etcd = etcd;
	}

	public String getRedis() {
		return redis;
	}

	public void setRedis(String redis) {
		this.redis = redis;
	}
}
