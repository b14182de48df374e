/*
 * Applies the function to the pool name once, in the constructor, and returns that stored result
 * afterwards.
 */
package com.zaldavan.springframework.core.ext.dmcs.service.bean;

import java.util.function.Function;

/**
 * 应用内部缓存类
 */
public class InnerCacheObject<T> {
	
	T cacheObject;
	
	public InnerCacheObject(String cachePoolName, Function<String, T> function){
		cacheObject = function.apply(cachePoolName);
	}

	public T getCacheObject() {
		return cacheObject;
	}
}
