/*
 * Binds everything under css.etcd into a map from a connection name to its settings, starting
 * empty. The LinkedHashMap keeps the entries in the order they were bound.
 */
package com.zaldavan.springframework.core.etcd;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ConfigurationProperties(prefix = "css")
public class CssEtcdAllProperties {
	@NestedConfigurationProperty
	private Map<String, CssEtcdProperties> etcd = new LinkedHashMap<>();

	public Map<String, CssEtcdProperties> getEtcd() {
		return etcd;
	}

	public void setEtcd(Map<String, CssEtcdProperties> etcd) {
		this.etcd = etcd;
	}
}
