/*
 * Holds the settings for one named store, as either a cos block or a local block.
 * CssStoreSystemComponent checks local first, so when both are present the cos settings are
 * ignored.
 */
package com.zaldavan.springframework.core.storesystem;

import com.zaldavan.springframework.core.storesystem.impl.cos.CosStoreProperties;
import com.zaldavan.springframework.core.storesystem.impl.local.LocalStoreProperties;

import org.springframework.boot.context.properties.NestedConfigurationProperty;

public class CssStoreSystemTypesProperties {

	@NestedConfigurationProperty
	private CosStoreProperties cos;

	@NestedConfigurationProperty
	private LocalStoreProperties local;

	public CosStoreProperties getCos() {
		return cos;
	}

	public void setCos(CosStoreProperties cos) {
		this.cos = cos;
	}

	public LocalStoreProperties getLocal() {
		return local;
	}

	public void setLocal(LocalStoreProperties local) {
		this.local = local;
	}

}
