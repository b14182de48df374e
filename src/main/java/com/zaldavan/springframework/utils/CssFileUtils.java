package com.zaldavan.springframework.utils;

import com.zaldavan.springframework.core.common.exception.CssException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

/**
 * 常用文件工具类，如PDF文件验证，等等.
 *
 */
public class CssFileUtils {

	/**
	 * 支持的文件类型.
	 *
	 */
	public static enum FileType {
		/**
		 * ZIP, OFD and Office2007 share one header, so a file matching any of them matches all
		 * three.
		 */
		ZIP("504b0304"), PDF("25504446"), JPG("ffd8ff"), PNG("89504e47"), OFD("504b0304"), Office2003("d0cf11e0a1b11ae1"),
		Office2007("504b0304");

		private final String hex;

		private FileType(String hex) {
			this.hex = hex.toLowerCase();// 统一转为小写
		}

		/**
		 * 由于各类型hex的长度各不相同，文件头按最大长度读取，
		 * 因此这里用 {@code startsWith} 判断.
		 */
		private boolean check(String hex) {
			// The file header is always read at the maximum length, so a prefix test is needed for
			// shorter magic numbers.
			return hex.startsWith(this.hex);
		}
	}

	/**
	 * the max magic number length in bytes.
	 */
	private static final int MAX_FILE_HEADER_MAGIC_NUMBER_BYTE_LENGTH;

	static {
		int max = 0;
		for (FileType type : FileType.values()) {
			// Each hex string holds two characters per byte, so "d0cf11e0a1b11ae1" gives 8 bytes,
			// the current maximum.
			int len = type.hex.length() / 2;
			if (len > max) {
				max = len;
			}
		}
		MAX_FILE_HEADER_MAGIC_NUMBER_BYTE_LENGTH = max;
	}

	/**
	 * 是否{@link FileType}文件类型.
	 * 
	 * @param datas    文件二进制数据
	 * @param fileType 文件类型
	 * @return
	 */
	public static boolean isFileType(byte[] datas, FileType fileType) {
		if (fileType == null) {
			return false;
		}

		// try only maximum header bytes.
		datas = Arrays.copyOf(datas, MAX_FILE_HEADER_MAGIC_NUMBER_BYTE_LENGTH);
		// 转换成十六进制字符串
		String hex = CssHexUtils.encodeHexString(datas, true);
		return fileType.check(hex);
	}

	/**
	 * 获取系统的临时文件目录.
	 * 
	 * 其实等价于调用： System.getProperty("java.io.tmpdir")
	 * 
	 * @return
	 */
	public static String getTempFileDir() {
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * 获取URL.
	 * 
	 * @param file
	 * @return
	 * @throws CssException 把一个MalformedURLException换成CssException
	 */
	public static URL getFileURL(File file) throws CssException {
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			throw new CssException("获取文件" + file + "的URL地址时发生错误!", e);
		}
	}

	/**
	 * 将路径中的\全部替换成/.
	 * 
	 * @param path
	 * @return 替换后的路径. null: 如果形参为null.
	 */
	public static String processFilePath(String path) {
		// Blank input yields null; otherwise the trimmed path is normalized.
		if (path != null && !(path = path.trim()).isEmpty()) {
			path = path.replace("\\", "/");
			// Repeated until no double slash remains, so "a\\\\\\b" becomes "a/b"; a leading "//"
			// is collapsed as well.
			while (path.contains("//")) {
				path = path.replace("//", "/");
			}
		} else {
			path = null;
		}
		return path;
	}

}
