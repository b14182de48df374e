/*
 * Implements the path logic of IFile on top of an AbsStoreSystem and leaves the actual storage
 * operations to subclasses. The root is the store root plus an optional bucket, and the full path
 * is that root plus the relative filePath. The name, parent and full path are computed on first
 * use and cached. init() clears those caches whenever filePath changes. The root is cached once,
 * because it depends only on the store and the bucket. Subclasses supply createFile so that
 * getParentFile returns a file of the same concrete type.
 */
package com.zaldavan.springframework.core.storesystem.impl;

import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.storesystem.base.IFile;
import com.zaldavan.springframework.utils.CssFileUtils;

import java.util.List;

/**
 * 文件处理抽象实现
 */
public abstract class AbsFile implements IFile {

	protected final AbsStoreSystem ss;

	protected final String bucket;

	/**
	 * Kept as given after processFilePath. parseName and parseParent require it to be non-empty,
	 * since both read its last character.
	 */
	protected String filePath;

	private String rootPath;

	private String fullPath;

	private String name;

	/**
	 * When true, derived directory names and parents keep a trailing slash. It affects only
	 * parseName and parseParent.
	 */
	protected boolean parentEndWithSlash;

	private String parent;

	/**
	 * Set only on a parent created for "/", so that file reports no parent and walking up stops
	 * there.
	 */
	private boolean isUserRoot;

	public AbsFile(AbsStoreSystem ss, String bucket, String filePath) {
		this.ss = ss;
		// A non-null bucket always ends with "/", so appending it to the root gives a directory
		// prefix.
		bucket = CssFileUtils.processFilePath(bucket);
		if (bucket != null && bucket.charAt(bucket.length() - 1) != '/') {
			bucket = bucket + "/";
		}
		this.bucket = bucket;
		this.init(filePath);
	}

	/**
	 * Resets the cached name, parent and full path, and the root marker, so getters recompute them
	 * from the new filePath.
	 */
	protected void init(String filePath) {
		this.filePath = CssFileUtils.processFilePath(filePath);
		this.name = null;
		this.parent = null;
		this.fullPath = null;
		isUserRoot = false;
	}

	/**
	 * 获取根目录
	 */
	private String parseRootPath() {
		if (bucket == null) {
			return ss.getRootPath();
		}
		String root = ss.getRootPath();
		// Example: root "/data/" and bucket "media/" give "/data/media/". A null root gives the
		// bucket alone.
		return root == null ? bucket : (root + bucket);
	}

	/**
	 * 获取完整路径，即根目录加上文件路径
	 */
	protected String parseFullPath(String filePath) {
		// When no root is known, the relative path is returned unchanged.
		String rootPath = this.getRootPath();
		if (rootPath == null) {
			return filePath;
		}
		StringBuilder path = new StringBuilder(rootPath);
		if (filePath != null && !filePath.equals("")) {
			// One leading slash is dropped, because the root already ends in "/". Root "/data/"
			// with "/x/y" gives "/data/x/y", and a null or empty path gives just the root.
			if (filePath.charAt(0) == '/') {
				filePath = filePath.substring(1);
			}
			path.append(filePath);
		}
		return path.toString();
	}

	/**
	 * 解析文件名称
	 */
	protected String parseName(String filePath) {
		// Example: for "a/b/" the result is "b" normally, or "b/" when parentEndWithSlash is set.
		// For "c" it is "c".
		String tmp = filePath;
		boolean isEndSlash = tmp.charAt(tmp.length() - 1) == '/';
		if (isEndSlash) {
			tmp = tmp.substring(0, tmp.length() - 1);
		}
		final int idx = tmp.lastIndexOf("/");
		if (idx == -1) {
			return parentEndWithSlash && isEndSlash ? filePath : tmp;
		}
		tmp = tmp.substring(idx + 1);
		return parentEndWithSlash && isEndSlash ? tmp + "/" : tmp;
	}

	/**
	 * 解析父目录
	 */
	protected String parseParent() {
		// Example: "a/b/" gives "a", or "a/" when parentEndWithSlash is set. A path without a
		// slash, such as "c", gives "/". A file marked as the user root has no parent.
		if (isUserRoot) {
			return null;
		}
		String path = this.filePath;
		if (path.charAt(path.length() - 1) == '/') {
			path = path.substring(0, path.length() - 1);
		}
		final int idx = path.lastIndexOf("/");
		if (idx == -1) {
			return "/";
		}
		return path.substring(0, parentEndWithSlash ? idx + 1 : idx);
	}

	protected String getFullPath() {
		if (fullPath == null) {
			this.fullPath = this.parseFullPath(filePath);
		}
		return fullPath;
	}

	/**
	 * Resolves any relative path against this file's root without caching it, for example to
	 * resolve a rename target.
	 */
	protected String getFullPath(String filePath) {
		return this.parseFullPath(filePath);
	}

	@Override
	public String getRootPath() throws CssException {
		if (rootPath == null) {
			this.rootPath = parseRootPath();
		}
		return rootPath;
	}

	@Override
	public String getName() throws CssException {
		if (name == null) {
			this.name = parseName(this.filePath);
		}
		return name;
	}

	@Override
	public String getPath() throws CssException {
		return filePath;
	}

	@Override
	public String getParent() throws CssException {
		if (parent == null) {
			this.parent = parseParent();
		}
		return parent;
	}

	@Override
	public IFile getParentFile() throws CssException {
		final String path = this.getParent();
		if (path == null) {
			return null;
		}
		final AbsFile file = createFile(path);
		// A parent of "/" is marked as root, so calling getParentFile on it returns null and ends
		// the walk upward.
		file.isUserRoot = path.equals("/");
		return file;
	}

	protected abstract AbsFile createFile(String path);

	@Override
	public void deleteOnExit() throws CssException {
		this.delete();
	}

	@Override
	public String[] list() throws CssException {
		return list(null);
	}

	@Override
	public List<IFile> listFiles() throws CssException {
		return listFiles(null);
	}

	@Override
	public String toString() {
		return this.getPath();
	}
}
