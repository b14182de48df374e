/*
 * Abstracts a file or directory in a store system, modelled on java.io.File. Each path is relative
 * to a root that may include a bucket. Most operations can throw CssException, except
 * lastModified. Traversal goes through getParentFile and listFiles, and content is read and
 * written through streams.
 */
package com.zaldavan.springframework.core.storesystem.base;

import com.zaldavan.springframework.core.common.exception.CssException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 文件接口
 */
public interface IFile {

	/**
	 * 获取完整的根路径
	 */
	public String getRootPath() throws CssException;

	/**
	 * 获取文件名称
	 */
	public String getName() throws CssException;

	/**
	 * 获取相对根路径的文件路径
	 */
	public String getPath() throws CssException;

	/**
	 * 获取父目录，如果已经是根目录，返回null
	 */
	public String getParent() throws CssException;

	/**
	 * 获取父文件({@link #getParent()})，如果已经是根目录，返回null
	 */
	public IFile getParentFile() throws CssException;

	/**
	 * 判断文件是否存在
	 */
	public boolean exists() throws CssException;

	/**
	 * 是否目录
	 */
	public boolean isDirectory() throws CssException;

	/**
	 * 是否文件
	 */
	public boolean isFile() throws CssException;

	/**
	 * 获取文件大小
	 */
	public long length() throws CssException;

	/**
	 * 删除文件
	 */
	public boolean delete() throws CssException;

	/**
	 * 退出时删除文件
	 */
	public void deleteOnExit() throws CssException;

	/**
	 * 返回文件名列表
	 */
	public String[] list() throws CssException;

	/**
	 * 返回文件名列表
	 */
	public String[] list(IFilenameFilter filter) throws CssException;

	/**
	 * 返回文件列表
	 */
	public List<IFile> listFiles() throws CssException;

	/**
	 * 返回文件列表
	 */
	public List<IFile> listFiles(IFileFilter filter) throws CssException;

	/**
	 * 创建目录
	 */
	public boolean mkdir() throws CssException;

	/**
	 * 创建目录
	 */
	public boolean mkdirs() throws CssException;

	/**
	 * 重命名文件
	 */
	public boolean renameTo(String newPath) throws CssException;

	/**
	 * Opens a stream for reading the file's content.
	 */
	public InputStream getInputStream() throws CssException;

	/**
	 * Opens a stream for writing the file's content.
	 */
	public OutputStream getOutputStream() throws CssException;

	/**
	 * 获取最后修改时间
	 */
	public long lastModified();
}
