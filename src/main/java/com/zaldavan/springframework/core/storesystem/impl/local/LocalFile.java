/*
 * Maps a store path onto the local disk under the store root, or under root/bucket when a bucket
 * is given, and forwards each operation to java.io.File. Listing callbacks turn absolute paths
 * back into paths relative to that root, with '/' separators, so new LocalFile objects can be
 * built for the filters.
 */
package com.zaldavan.springframework.core.storesystem.impl.local;

import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.storesystem.base.IFile;
import com.zaldavan.springframework.core.storesystem.base.IFileFilter;
import com.zaldavan.springframework.core.storesystem.base.IFilenameFilter;
import com.zaldavan.springframework.core.storesystem.impl.AbsFile;
import com.zaldavan.springframework.utils.CssFileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

class LocalFile extends AbsFile {

	private final LocalFileSystem fs;
	private File file;
	private File rootFile;

	LocalFile(LocalFileSystem ss, String bucket, String filePath) {
		super(ss, bucket, filePath);
		this.fs = ss;
		rootFile = bucket == null ? new File(ss.getRootPath()) : new File(ss.getRootPath(), bucket);
		file = new File(rootFile, filePath);
	}

	@Override
	protected AbsFile createFile(String path) {
		return new LocalFile(fs, bucket, path);
	}

	@Override
	public boolean exists() {
		return file.exists();
	}

	@Override
	public boolean isDirectory() {
		return file.isDirectory();
	}

	@Override
	public boolean isFile() {
		return file.isFile();
	}

	@Override
	public long length() {
		return file.length();
	}

	@Override
	public boolean delete() {
		return file.delete();
	}
	
	@Override
	public void deleteOnExit() {
		file.deleteOnExit();
	}

	@Override
	public String[] list() {
		return file.list();
	}

	@Override
	public String[] list(final IFilenameFilter filter) {
		 return file.list(new FilenameFilter() {
			 // Skips the root path and the separator after it: with root "/data/store", idx is 12
			 // and dir "/data/store/a/b" becomes "a/b".
			 private int idx = rootFile.getAbsolutePath().length() + 1;
			@Override
			public boolean accept(File dir, String name) {
				String s = dir.getAbsolutePath().substring(idx);
				s = s.replace('\\', '/');
				return filter.accept(new LocalFile(fs, bucket, s.length() == 0 ? "/" : s), name);
			}
		});
	}

	@Override
	public List<IFile> listFiles(final IFileFilter filter) {
		final List<IFile> files = new LinkedList<IFile>();
		file.listFiles(new FileFilter() {
			private int idx = rootFile.getAbsolutePath().length() + 1;
			@Override
			public boolean accept(File pathname) {
				IFile file = new LocalFile(fs, bucket, pathname.getAbsolutePath().substring(idx).replace('\\', '/'));
				if(filter == null || filter.accept(file)) {
					files.add(file);
				}
				// Always false so File.listFiles keeps nothing itself; matches are gathered in
				// files instead, and a path that is not a directory yields an empty list.
				return false;
			}
		});
		return files;
	}

	@Override
	public boolean mkdir() {
		return file.mkdir();
	}

	@Override
	public boolean mkdirs() {
		return file.mkdirs();
	}

	@Override
	public boolean renameTo(String name) {
		// The new name resolves against rootFile, so a rename stays inside the same root or bucket
		// directory.
		name = CssFileUtils.processFilePath(name);
		File dest = new File(rootFile, name);
		if(file.renameTo(dest)) {
			// Only on success are the File and AbsFile's path state switched to the new name; on
			// failure this object is unchanged.
			file = dest;
			super.init(name);
			return true;
		}
		return false;
	}

	@Override
	public InputStream getInputStream() throws CssException {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new CssException("文件" + file + "未找到");
		}
	}

	@Override
	public OutputStream getOutputStream() throws CssException {
		try {
			// Creates missing parent directories first; a failure there shows up as the
			// FileNotFoundException below, and an existing file is truncated.
			file.getParentFile().mkdirs();
			return new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			throw new CssException("文件" + file + "未找到");
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null || !(obj instanceof LocalFile)) {
			return false;
		}
		// Equality and hashCode follow the resolved java.io.File path, so the bucket counts only
		// through that path.
		return file.equals(((LocalFile)obj).file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}

	@Override
	public long lastModified() {
		return file.lastModified();
	}
}
