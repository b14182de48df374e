/*
 * Represents one path in a COS bucket as a file: the path becomes an object key with leading
 * slashes removed, and a trailing '/' alone decides whether it is a directory. Existence, size and
 * modification time are asked of the shared client on each call, while object content comes
 * through a cached getObject that getInputStream and completed writes reset. Writes gather bytes
 * in a CssDefferedFileOutputStream and upload them in one putObject on close. Listings page
 * through the keys directly under the directory prefix.
 */
package com.zaldavan.springframework.core.storesystem.impl.cos;

import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.common.io.CssDefferedFileOutputStream;
import com.zaldavan.springframework.core.storesystem.base.IFile;
import com.zaldavan.springframework.core.storesystem.base.IFileFilter;
import com.zaldavan.springframework.core.storesystem.base.IFilenameFilter;
import com.zaldavan.springframework.core.storesystem.impl.AbsFile;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.exception.CosClientException;
import com.qcloud.cos.exception.CosServiceException;
import com.qcloud.cos.model.COSObject;
import com.qcloud.cos.model.COSObjectSummary;
import com.qcloud.cos.model.ListObjectsRequest;
import com.qcloud.cos.model.ObjectListing;
import com.qcloud.cos.model.ObjectMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Object-store file backed by one COS object; a key ending in '/' is treated as a directory, and
 * object data is fetched anew for each input stream.
 */
class CosFile extends AbsFile {

	private static final CssLogger LOG = CssLogger.getLogger(CosFile.class);

	private final CosStoreSystem fs;
	private final COSClient client;
	private final String bucketName;
	/**
	 * Object key for this path: the full path with leading '/' and '\' removed, for example
	 * "/docs/a.txt" becomes "docs/a.txt".
	 */
	private String objectKey;
	/**
	 * Cached result of getObject; it is null both before a fetch and after a missing key, which
	 * geted tells apart.
	 */
	private COSObject object;

	public CosFile(CosStoreSystem fs, String bucket, String path) {
		// AbsFile gets a null bucket; the bucket is kept in bucketName and used for every request.
		super(fs, null, path);
		this.fs = fs;
		this.bucketName = bucket;
		this.client = fs.getClient();

		objectKey = super.getFullPath();
		objectKey = processObjectKey(objectKey);
	}

	/**
	 * Strips every leading '/' or '\', so "/\a/b" gives "a/b" and an all-separator key such as "/"
	 * gives "". The key must not be empty, as charAt(0) is read before any check.
	 */
	private String processObjectKey(String key) {
		char c = key.charAt(0);
		while (c == '/' || c == '\\') {
			key = key.substring(1);
			if (key.length() == 0) {
				break;
			}
			c = key.charAt(0);
		}
		return key;
	}

	@Override
	protected void init(String filePath) {
		// Set before super.init so the flag is already in place when AbsFile processes the path.
		parentEndWithSlash = true;
		super.init(filePath);
	}

	/**
	 * True once a fetch has finished or found NoSuchKey, so a missing object is not requested
	 * again until reset() clears both fields.
	 */
	private boolean geted = false;

	private void reset() {
		geted = false;
		object = null;
	}

    private COSObject getObject() {
		// Fetches at most once per reset: a cached object or a remembered miss is returned without
		// a request.
		if (object == null && !geted) {
	    	try {
	    		object = client.getObject(bucketName, objectKey);
	    		geted = true;
	    	} catch (Exception e) {
	    		if(e instanceof CosClientException) {
	    			CosClientException oe = (CosClientException) e;
	    			// A missing key is cached as null rather than thrown; any other failure
	    			// becomes a CssException carrying only the message.
	    			if("NoSuchKey".equals(oe.getErrorCode())) {
	    				geted = true;
	    				return null;
	    			}
	    		}
	    		throw new CssException("获取Cos对象" + objectKey + "出错：" + e.getMessage());
	    	}
		}
		return object;
    }

    @Override
    protected AbsFile createFile(String path) {
    	return new CosFile(fs, bucketName, path);
    }

    @Override
    public boolean exists() {
        // Asks the service on every call and does not use the cached object.
        return client.doesObjectExist(bucketName, objectKey);
    }

    @Override
    public boolean isDirectory() {
    	// Decided from the path text alone with no request, so "docs/" counts as a directory even
    	// when nothing under it exists.
    	return filePath.charAt(filePath.length() - 1) == '/';
    }

    @Override
    public boolean isFile() {
        return !isDirectory();
    }

    @Override
    public long length() {
        try {
        	ObjectMetadata md = client.getObjectMetadata(bucketName, objectKey);
        	return md == null ? 0L : md.getContentLength();
        } catch (CosServiceException cse) {
        	// A 404 reports 0, so a missing object and an empty one give the same length; other
        	// service errors propagate.
        	if (cse.getStatusCode() == 404) {
				return 0L;
			} else {
				throw cse;
			}
		}
	}

    @Override
    public boolean delete() {
        // Returns false without a delete when the key is absent; for a directory key only the
        // object named by that key is removed, not keys under it.
        if (exists()) {
        	try {
	        	client.deleteObject(bucketName, objectKey);
        	} catch (Exception e) {
        		throw new CssException("删除Cos对象" + objectKey + "出错：" + e.getMessage());
        	}
        	reset();
		    return true;
        }
        return false;
    }

    /**
     * Returns full object keys one level below objectKey: with prefix "docs/" and delimiter "/",
     * "docs/a.txt" comes back as an object summary and "docs/sub/b.txt" is folded into the common
     * prefix "docs/sub/". Pages of 100 are requested, each from the previous page's next marker,
     * until the listing is no longer truncated.
     */
    private List<String> getSubObjectKeys() {
    	try {
    		List<String> keys = new ArrayList<String>();
    		String nextMarker = null;
            ObjectListing objectListing = null;
            do {
            	ListObjectsRequest req = new ListObjectsRequest(bucketName, objectKey, nextMarker, "/", 100);
                objectListing = client.listObjects(req);
                for (COSObjectSummary s : objectListing.getObjectSummaries()) {
                	// The directory's own placeholder object (key equal to the prefix) is no child.
                	if (!s.getKey().equals(objectKey)) {
                		keys.add(s.getKey());
                	}
                }
                for (String dir : objectListing.getCommonPrefixes()) {
                	if (dir.equals(objectKey)) {
                		continue;
                	}
                	keys.add(dir);
                }
                nextMarker = objectListing.getNextMarker();
            } while (objectListing.isTruncated());
            return keys;
    	} catch (Exception e) {
    		throw new CssException("获取Cos对象列表时出错：" + e.getMessage());
    	}
    }

    @Override
    public String[] list(IFilenameFilter filter) {
    	if(isDirectory()) {
    		List<String> keys = getSubObjectKeys();
    		List<String> list = new ArrayList<String>(keys.size());
    		for (String key : keys) {
				// parseName from AbsFile turns the full key into the name handed to the filter,
				// which is asked with this directory as parent.
				key = super.parseName(key);
    			if(filter == null || filter.accept(this, key)) {
    				list.add(key);
    			}
			}
    		return list.toArray(new String[list.size()]);
    	}
    	// A non-directory path yields null, while an empty directory yields an empty array.
    	return null;
    }

    @Override
    public List<IFile> listFiles(IFileFilter filter) {
    	if(isDirectory()) {
    		List<String> keys = getSubObjectKeys();
    		List<IFile> list = new ArrayList<IFile>(keys.size());
    		if(keys.size() == 0) {
    			return list;
    		}
    		String rootPath = super.getRootPath();
    		// Keys carry the root path without its leading '/' (the blank root is "/"), so that
    		// form's length is cut off to turn them back into paths relative to the store root.
    		int idx = rootPath == null ? 0 : processObjectKey(rootPath).length();
    		for (String key : keys) {
    			// With root "/data" idx is 4, so key "data/docs/a.txt" becomes "/docs/a.txt".
    			key = key.substring(idx);
    			CosFile file = new CosFile(fs, bucketName, key);
    			if(filter == null || filter.accept(file)) {
    				list.add(file);
    			}
			}
    		return list;
    	}
    	return null;
    }

    @Override
    public boolean mkdir() {
        // Creates nothing in the bucket; the result only says whether the path ends in the '/' of
        // a directory.
        if (!isDirectory()) {
        	return false;
        }
        return true;
    }

    @Override
    public boolean mkdirs() {
        return mkdir();
    }

    @Override
    public boolean renameTo(String newName) {
        throw new CssException("Cos不支持对象重命名");
    }

    @Override
    public InputStream getInputStream() {
    	// Each call fetches the object again: a stream handed out before may be read or closed.
    	reset();
    	COSObject obj = getObject();
    	// Null means the key does not exist; the caller owns the returned content stream and
    	// should close it.
    	if(obj != null) {
    		return obj.getObjectContent();
    	}
        return null;
    }

    @Override
    public OutputStream getOutputStream() {
        // Bytes are gathered with fs.bigObjectThreshold as the stream's threshold and sent only
        // when close() runs.
        return new CssDefferedFileOutputStream(fs.bigObjectThreshold) {
        	@Override
        	public void close() throws IOException {
        		// Flushing first lets getByteCount and getInputStream cover every written byte
        		// before the upload.
        		super.flush();
        		try {
        			ObjectMetadata metadata = new ObjectMetadata();
        			metadata.setContentLength(super.getByteCount());
	        		client.putObject(bucketName, objectKey, super.getInputStream(), metadata);
	        		// Drops the cached object so the next getInputStream reads the newly stored
	        		// content.
	        		CosFile.this.reset();
	        	} catch (Exception e) {
	        		LOG.error(e, "存储Cos对象" + objectKey + "出错：" + e.getMessage());
	        		throw new CssException("存储Cos对象" + objectKey + "出错：" + e.getMessage());
	        	} finally {
	                // Runs on success and failure alike, so the buffer is closed even when the
	                // upload throws.
	                super.close();
	            }
        	}
        };
    }

    @Override
    public long lastModified() {
        // Reads the metadata alone, so no object content is left holding a connection.
        try {
        	return client.getObjectMetadata(bucketName, objectKey).getLastModified().getTime();
        } catch (CosServiceException cse) {
        	// A missing object reports 0, as length() does; other service errors propagate.
        	if (cse.getStatusCode() == 404) {
        		return 0;
        	}
        	throw cse;
        }
    }
}
