/*
 * Binds css.service.enable, a switch for local service registration that stays on unless it is set
 * to false.
 */
package com.zaldavan.springframework.core.service;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * css.service.* 的本地服务配置
 */
@ConfigurationProperties(prefix = "css.service")
public class CssServiceProperties {

	/**
	 * 是否启用本地服务注册
	 */
	private boolean enable = true;

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
}
