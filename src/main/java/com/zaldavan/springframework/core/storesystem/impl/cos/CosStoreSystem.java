/*
 * Builds one COSClient from the properties' keys, region and client settings, and hands out
 * CosFile objects that all share it. A blank bucket name falls back to the configured default
 * bucket, and close() shuts the shared client down.
 */
package com.zaldavan.springframework.core.storesystem.impl.cos;

import com.zaldavan.springframework.core.base.ComponentUtils;
import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.storesystem.base.IFile;
import com.zaldavan.springframework.core.storesystem.base.StoreSystemType;
import com.zaldavan.springframework.core.storesystem.impl.AbsStoreSystem;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.auth.COSCredentials;
import com.qcloud.cos.region.Region;

import java.util.concurrent.ConcurrentHashMap;

public class CosStoreSystem extends AbsStoreSystem {

	private final COSClient client;
	final String defaultBucket;
	/**
	 * Threshold passed to each CosFile output stream, 1024 * 1024 * 10 = 10,485,760 bytes;
	 * package-visible and not final.
	 */
	int bigObjectThreshold = 1024 * 1024 * 10;

	public CosStoreSystem(CosStoreProperties props) {
		super(props.getName(), props.getRootPath());
		this.customParameters = new ConcurrentHashMap<String, String>(props.getCustomParameters());
		this.bucketMapper = new ConcurrentHashMap<String, String>(props.getBucketMapper());
        // AbsStoreSystem has already made a blank root path "/", so this check never fires;
        // CosFile drops the root's leading '/' when trimming listed keys.
        if(rootPath == null || rootPath.trim().equals("")) {
        	rootPath = null;
        }
        defaultBucket = props.getBucket();
		COSCredentials cred = new BasicCOSCredentials(props.getAk(), props.getSk());
		Region region = new Region(props.getRegion());
		ClientConfig clientConfig = new ClientConfig(region);
		// Copies the clientConfig map entries onto the ClientConfig; the returned instance is the
		// one given to the client.
		clientConfig = ComponentUtils.bindTo(clientConfig, props.getClientConfig());
		client = new COSClient(cred, clientConfig);
	}

	COSClient getClient() {
		return client;
	}

	@Override
	public StoreSystemType getType() {
		return StoreSystemType.Cos;
	}

	@Override
	protected IFile getBucketFile0(String bucket, String path) throws CssException {
		// A null, empty or whitespace-only bucket uses defaultBucket; otherwise the trimmed name
		// is used, so " media " becomes "media".
		if (bucket == null || (bucket = bucket.trim()).isEmpty()) {
			bucket = defaultBucket;
		}
		return new CosFile(this, bucket, path);
	}

	@Override
	public void close() {
		client.shutdown();
	}
}
