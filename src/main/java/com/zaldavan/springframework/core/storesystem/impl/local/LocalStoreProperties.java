package com.zaldavan.springframework.core.storesystem.impl.local;

import com.zaldavan.springframework.core.storesystem.impl.BaseStoreProperties;

/**
 * 本地存储的配置项
 *
 */
public class LocalStoreProperties extends BaseStoreProperties {
	
}
