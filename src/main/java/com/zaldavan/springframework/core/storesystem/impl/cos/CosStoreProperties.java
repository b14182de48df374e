/*
 * Holds the COS-specific settings on top of the shared store properties, the region name and a map
 * of client settings, and checks them once Spring has bound them.
 */
package com.zaldavan.springframework.core.storesystem.impl.cos;

import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.storesystem.impl.BaseStoreProperties;
import com.zaldavan.springframework.utils.CssCommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;

/**
 * Cos的配置项
 *
 */
public class CosStoreProperties extends BaseStoreProperties implements InitializingBean {

	private String region;
	/**
	 * Entries are bound onto the COS ClientConfig by CosStoreSystem; empty by default.
	 */
	private Map<String, String> clientConfig = new HashMap<String, String>();

	@Override
	public void afterPropertiesSet() throws Exception {
		// Spring calls this after binding; a null or blank default bucket stops startup with a
		// CssException.
		if (CssCommonUtils.isNullOrTrimEmpty(bucket)) {
			throw new CssException("默认bucket不能为空");
		}
	}

	public Map<String, String> getClientConfig() {
		return clientConfig;
	}

	public void setClientConfig(Map<String, String> clientConfig) {
		this.clientConfig = clientConfig;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}
}
