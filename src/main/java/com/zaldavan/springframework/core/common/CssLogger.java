/*
 * Wraps an SLF4J Logger: getLogger builds one per class, and each method forwards to the matching
 * SLF4J call, so callers never import SLF4J.
 */
package com.zaldavan.springframework.core.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @ClassName: CssLogger
 * @Description: 框架日志对象，包装slf4j的Logger
 *
 */
public class CssLogger {

	private final Logger logger;

	private CssLogger(Logger logger) {
		this.logger = logger;
	}

	public static CssLogger getLogger(Class<?> clazz) {
		return new CssLogger(LoggerFactory.getLogger(clazz));
	}

	public void debug(String msg) {
		logger.debug(msg);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	/**
	 * The format uses SLF4J {} placeholders, which are filled from args in order.
	 */
	public void info(String format, Object... args) {
		logger.info(format, args);
	}

	public void warn(String msg) {
		logger.warn(msg);
	}

	public void error(String msg) {
		logger.error(msg);
	}

	public void error(String msg, Throwable e) {
		logger.error(msg, e);
	}

	/**
	 * Same as error(msg, e) with the arguments swapped; both end in logger.error(msg, e).
	 */
	public void error(Throwable e, String msg) {
		logger.error(msg, e);
	}
}
