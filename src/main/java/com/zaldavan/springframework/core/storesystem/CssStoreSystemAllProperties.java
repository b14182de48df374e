/*
 * Binds the configuration under the "css" prefix into a map from store system name to its
 * type-specific settings. The LinkedHashMap keeps the configured order, which decides the default
 * store.
 */
package com.zaldavan.springframework.core.storesystem;

import java.util.LinkedHashMap;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ConfigurationProperties(prefix = "css")
public class CssStoreSystemAllProperties {

	@NestedConfigurationProperty
	private LinkedHashMap<String, CssStoreSystemTypesProperties> storeSystem = new LinkedHashMap<>();

	public LinkedHashMap<String, CssStoreSystemTypesProperties> getStoreSystem() {
		return storeSystem;
	}

	public void setStoreSystem(LinkedHashMap<String, CssStoreSystemTypesProperties> storeSystem) {
		this.storeSystem = storeSystem;
	}
}
