/*
 * Stream helpers: one closes objects quietly and only logs close errors; the other copies one
 * stream into another and wraps any IOException in CssException.
 */
package com.zaldavan.springframework.utils;

import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.common.exception.CssException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IO工具类.
 *
 */
public class CssIOUtils {

	private static final CssLogger log = CssLogger.getLogger(CssIOUtils.class);

	/**
	 * 关闭对象，忽略异常.
	 * 
	 * @param closeable
	 */
	public static void safeClose(Closeable closeable) {
		safeClose("关闭对象时出错", closeable);
	}

	/**
	 * 关闭对象，出错时记录message，不抛出异常.
	 * 
	 * @param message
	 * @param closeable
	 */
	public static void safeClose(String message, Closeable closeable) {
		// A null argument is skipped without logging.
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (Exception e) {
			log.error(message, e);
		}
	}

	/**
	 * 将输入流全部写入输出流.
	 * 
	 * @param in
	 * @param out
	 * @param autoClose 为true时结束后关闭两个流
	 */
	public static void write(InputStream in, OutputStream out, boolean autoClose) {
		try {
			// Copies at most 8192 bytes per read until read returns -1; a 20,000-byte input needs
			// at least three reads (8192+8192+3616).
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.flush();
		} catch (IOException e) {
			throw new CssException("写入数据时出错", e);
		} finally {
			// Runs in finally, so with autoClose both streams are closed even when copying throws;
			// errors on close are only logged.
			if (autoClose) {
				safeClose(in);
				safeClose(out);
			}
		}
	}
}
