/*
 * Static access to the CssEnvInfo bean; get returns null until that bean's afterPropertiesSet
 * calls the package-private set.
 */
package com.zaldavan.springframework.core.boot;

/**
 * 
 * @ClassName: CssEnvInfoHolder 
 * @Description: CssEnvInfo 的Holder，提供静态的存取方法
 *
 */
public class CssEnvInfoHolder {
	
	private static CssEnvInfo info = null;
	
	public static CssEnvInfo get() {
		return info;
	}
	
	static void set(CssEnvInfo info) {
		CssEnvInfoHolder.info = info;
	}

}
