package com.zaldavan.springframework.core.redis.cmd;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Keeps the cursor in both forms, so callers of either the String or the byte[] API can pass it
 * back without converting it.
 */
public class CssRedisScanResult<T> {
	
	private byte[] cursor;

	private String cursorString;

	private List<T> results;

	/**
	 * Create new {@link CssRedisScanResult}.
	 */
	public CssRedisScanResult(String cursor, List<T> results) {
		this.cursor = encode(cursor);
		this.cursorString = cursor;
		this.results = results;
	}

	/**
	 * Create new {@link CssRedisScanResult}.
	 */
	public CssRedisScanResult(byte[] cursor, List<T> results) {
		this.cursor = cursor;
		this.cursorString = decode(cursor);
		this.results = results;
	}

	/**
	 * Get the scan cursor position.
	 */
	public String getCursor() {
		return cursorString;
	}

	/**
	 * Returns {@literal true} if the cursor is issued from a finished scan, {@literal false} otherwise.
	 */
	public boolean isCompleteIteration() {
		return "0".equals(cursorString);
	}

	/**
	 * Get the raw cursor position.
	 */
	public byte[] getCursorAsBytes() {
		return cursor;
	}

	/**
	 * Get the obtained result items.
	 */
	public List<T> getResult() {
		return results;
	}
	
	/**
	 * Both the encode and decode helpers pass a null value through unchanged.
	 */
	private static final Charset UTF8 = Charset.forName("UTF8");
	
	private byte[] encode(String value) {
		return value == null ? null : value.getBytes(UTF8);
	}

	private String decode(byte[] bytes) {
		return bytes == null ? null : new String(bytes, UTF8);
	}
}
