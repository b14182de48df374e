/*
 * Builds lock keys and validates directory and name parts before they are joined with slashes.
 */
package com.zaldavan.springframework.core.lock.impl;

/**
 * 锁内部辅助工具类
 */
public class LockInnerSupports {

	//默认
	public static final String[] LOCK_DEFAULT_DIRECTORY = new String[]{"default"};

	//锁路径前缀，后面部分连接directory+name
	public static final String LOCK_PREFIX = "/css-locks";

	//生成锁的key
	public static String generateLockInnerKey(String[] directory,String name){
		// Example: directory {a, b} and name x give /css-locks/a/b/-x; a null name leaves off the
		// last part.
		StringBuilder str = new StringBuilder(LOCK_PREFIX);
		for (String d : directory) {
			str.append("/").append(d);
		}
		if(name != null){
			str.append("/-").append(name);
		}
		return str.toString();
	}

	public static void check(String[] directory,String name){
		// A null directory passes; a null element throws NullPointerException.
		if(directory != null){
			for (String d : directory) {
				if(d.contains("/")){
					throw new RuntimeException("directory中不允许存在'/'");
				}
			}
		}
		if(name == null || name.trim().isEmpty()){
			throw new RuntimeException("name不允许为空");
		}
		if(name.contains("/")){
			throw new RuntimeException("name中不允许存在'/'");
		}
	}
}
