package com.zaldavan.springframework.core.ext.dmcs.service;

import java.util.List;

/**
 * 缓存定时刷新扩展类
 */
public abstract class AbsRefreshEventExtendHandler{
	
	/**
	 * 刷新之前执行的方法
	 * @param poolNameList 调用扩展类的缓存poolName
	 */
	public abstract void before(List<String> poolNameList);
	
	/**
	 * 刷新之后执行的方法
	 * @param poolNameList 调用扩展类的缓存poolName
	 */
	public abstract void after(List<String> poolNameList);
}
