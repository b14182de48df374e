/*
 * Settings shared by store configurations: a name, root path, bucket, the ak and sk values,
 * free-form custom parameters and a bucket mapping. customParameters and bucketMapper start as
 * empty maps, and the other fields start as null.
 */
package com.zaldavan.springframework.core.storesystem.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * 存储系统的公共配置项
 */
public class BaseStoreProperties {

	private String name;

	private String rootPath;

	/**
	 * Empty by default, so callers can add entries without a null check; calling the setter with
	 * null replaces the map.
	 */
	private Map<String, String> customParameters = new HashMap<String, String>();

	private Map<String, String> bucketMapper = new HashMap<String, String>();

	/**
	 * Protected, unlike the other fields, so subclasses can read and set it directly.
	 */
	protected String bucket;

	private String ak;

	private String sk;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public Map<String, String> getCustomParameters() {
		return customParameters;
	}

	public void setCustomParameters(Map<String, String> customParameters) {
		this.customParameters = customParameters;
	}

	public Map<String, String> getBucketMapper() {
		return bucketMapper;
	}

	public void setBucketMapper(Map<String, String> bucketMapper) {
		this.bucketMapper = bucketMapper;
	}

	public String getBucket() {
		return bucket;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public String getAk() {
		return ak;
	}

	public void setAk(String ak) {
		this.ak = ak;
	}

	public String getSk() {
		return sk;
	}

	public void setSk(String sk) {
		this.sk = sk;
	}
}
