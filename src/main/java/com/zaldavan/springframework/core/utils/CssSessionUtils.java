/*
 * Gets the current thread's session by calling CssSessionHolder.get(false), and returns its user
 * id, or null when there is no session.
 */
package com.zaldavan.springframework.core.utils;

import com.zaldavan.springframework.core.common.session.CssSession;
import com.zaldavan.springframework.core.common.session.CssSessionHolder;

/**
 * 会话工具类.
 */
public class CssSessionUtils {

	/**
	 * 当前线程会话的用户ID，没有会话时返回null.
	 */
	public static String getUserId() {
		CssSession session = CssSessionHolder.get(false);
		return session == null ? null : session.getUserId();
	}
}
