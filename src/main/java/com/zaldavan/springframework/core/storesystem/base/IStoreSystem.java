/*
 * A named storage backend that gives out IFile handles under its root path, optionally through a
 * bucket. It also exposes free-form custom parameters.
 */
package com.zaldavan.springframework.core.storesystem.base;

import com.zaldavan.springframework.core.common.exception.CssException;

import java.util.Map;

public interface IStoreSystem {

	/**
	 * 获取存储类型
	 */
	public StoreSystemType getType();

	/**
	 * 获取的存储组件的名称，由css配置的时候定义的
	 */
	public String getName();

	/**
	 * 获取根目录文件
	 */
	public default IFile getFile(String path) throws CssException {
		// A null bucket means the file is resolved directly under the store's root path, with no
		// bucket mapping applied.
		return getBucketFile(null, path);
	}

	/**
	 * 获取根目录文件，并应用桶映射，用来模拟桶，比如配置了桶映射{media=/A/B}后，当拿FileSystem的bucket参数是media时，会转换真实的根目录是/A/B下
	 */
	public IFile getBucketFile(String bucket, String path) throws CssException;

	/**
	 * 获取根路径
	 */
	public String getRootPath();

	/**
	 * 获取自定义参数，用于控制当前组件的一些自定义行为
	 */
	public Map<String, String> getCustomParameters();
}
