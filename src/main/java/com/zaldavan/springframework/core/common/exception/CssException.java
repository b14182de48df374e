/*
 * Unchecked exception thrown by framework code, with an optional cause, so callers need no throws
 * clauses.
 */
package com.zaldavan.springframework.core.common.exception;

/**
 * 
 * @ClassName: CssException
 * @Description: 框架运行时异常
 *
 */
public class CssException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CssException(String message) {
		super(message);
	}

	public CssException(String message, Throwable cause) {
		super(message, cause);
	}
}
