/*
 * Holds what every store system shares: its name, a root path that always ends in "/", optional
 * custom parameters and an optional bucket mapper. getBucketFile translates the bucket through the
 * mapper and then hands off to the subclass's getBucketFile0, so subclasses receive only real
 * bucket names. close() is the hook the store component calls on shutdown.
 */
package com.zaldavan.springframework.core.storesystem.impl;

import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.storesystem.base.IFile;
import com.zaldavan.springframework.core.storesystem.base.IStoreSystem;
import com.zaldavan.springframework.utils.CssFileUtils;

import java.util.Map;

/**
 * 文件系统抽象实现
 */
public abstract class AbsStoreSystem implements IStoreSystem {

	protected final String name;

	protected Map<String, String> customParameters;

	/**
	 * Maps a logical bucket name to the real one, for example media to /A/B. Null means no
	 * mapping.
	 */
	protected Map<String, String> bucketMapper;

	protected String rootPath;

	public AbsStoreSystem(String name, String rootPath) {
		this(name, rootPath, null);
	}

	public AbsStoreSystem(String name, String rootPath, Map<String, String> bucketMapper) {
		this.name = name;
		// Normalised so AbsFile can append to it directly. "/data" becomes "/data/", and a null
		// root becomes "/".
		rootPath = CssFileUtils.processFilePath(rootPath);
		if (rootPath != null && rootPath.charAt(rootPath.length() - 1) != '/') {
			rootPath = rootPath + "/";
		}
		this.rootPath = rootPath == null ? "/" : rootPath;
		this.bucketMapper = bucketMapper;
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public IFile getBucketFile(String bucket, String path) throws CssException {
		bucket = convertBucket(bucket);
		return getBucketFile0(bucket, path);
	}

	protected abstract IFile getBucketFile0(String bucket, String path) throws CssException;

	@Override
	public Map<String, String> getCustomParameters() {
		return customParameters;
	}

	public void setCustomParameters(Map<String, String> customParameters) {
		this.customParameters = customParameters;
	}

	/**
	 * Example: with {media=/A/B}, "media" becomes "/A/B", while "docs" and null pass through
	 * unchanged.
	 */
	protected String convertBucket(String bucket) {
		if (bucketMapper == null || bucket == null) {
			return bucket;
		}
		String toBucket = bucketMapper.get(bucket);
		return toBucket == null ? bucket : toBucket;
	}

	@Override
	public String getRootPath() {
		return rootPath;
	}

	/**
	 * Called once for each registered store when CssStoreSystemComponent stops, so subclasses
	 * release their resources here.
	 */
	public abstract void close();
}
