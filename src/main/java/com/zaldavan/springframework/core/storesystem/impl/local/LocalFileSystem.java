/*
 * Local-disk store: files resolve under the configured root path, each bucket as a subdirectory of
 * it, and the store holds no open resources, so close() does nothing.
 */
package com.zaldavan.springframework.core.storesystem.impl.local;

import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.storesystem.base.IFile;
import com.zaldavan.springframework.core.storesystem.base.StoreSystemType;
import com.zaldavan.springframework.core.storesystem.impl.AbsStoreSystem;

import java.util.concurrent.ConcurrentHashMap;

public class LocalFileSystem extends AbsStoreSystem {

	public LocalFileSystem(LocalStoreProperties props) throws CssException {
		super(props.getName(), props.getRootPath());
		// The property maps are copied into concurrent maps, so later changes to the properties do
		// not reach the store.
		this.customParameters = new ConcurrentHashMap<String, String>(props.getCustomParameters());
		this.bucketMapper = new ConcurrentHashMap<String, String>(props.getBucketMapper());
	}

	@Override
	protected IFile getBucketFile0(String bucket, String path) throws CssException {
		return new LocalFile(this, bucket, path);
	}

	@Override
	public StoreSystemType getType() {
		return StoreSystemType.Local;
	}

	@Override
	public void close() {
	}

    @Override
    public String toString() {
        return "CssStoreSystem:" + super.getName();
    }
}
