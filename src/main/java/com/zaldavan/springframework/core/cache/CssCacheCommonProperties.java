/*
 * Shared cache settings: interval (default 10) becomes the refresh checker's interval, and nodb
 * switches the cache component to Redis-only pools with no checker.
 */
package com.zaldavan.springframework.core.cache;

/**
 * 
 * @ClassName: CssCacheCommonProperties 
 * @Description: 缓存公共配置参数
 *
 */
public class CssCacheCommonProperties {
	/**
	 * 刷新检查间隔时间
	 */
	private int interval = 10;

	/**
	 * 是否为非数据库模式
	 */
	private boolean nodb;

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public boolean isNodb() {
		return nodb;
	}

	public void setNodb(boolean nodb) {
		this.nodb = nodb;
	}
}
