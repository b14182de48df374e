/*
 * Carries the options of a Redis SET call: the xx and nx conditions and an expiry in milliseconds
 * or seconds. It is filled through either the chaining methods or the plain setters, and fields
 * left untouched stay false or 0.
 */
package com.zaldavan.springframework.core.redis.cmd;

public class CssRedisSetOption {

	/**
	 * key存在的时候才会设置
	 */
	private boolean xx;
	
	/**
	 * 不存在的key设置，只有key不存在的时候，才可以设置key值。
	 */
	private boolean nx;
	
	/**
	 * 设置key的的过期时间毫秒
	 */
	private long millisecondsToExpire;
	
	/**
	 * 设置key的的过期时间秒
	 */
	private int secondsToExpire;

	/**
	 * Each chaining method changes this object and returns it, so new
	 * CssRedisSetOption().nx().ex(30) gives nx true, secondsToExpire 30 and millisecondsToExpire
	 * 0.
	 */
	public CssRedisSetOption xx() {
		this.xx = true;
		return this;
	}
	
	public CssRedisSetOption nx() {
		this.nx = true;
		return this;
	}
	public CssRedisSetOption px(long millisecondsToExpire) {
		this.millisecondsToExpire = millisecondsToExpire;
		return this;
	}
	public CssRedisSetOption ex(int secondsToExpire) {
		this.secondsToExpire = secondsToExpire;
		return this;
	}

	public boolean isXx() {
		return xx;
	}

	public void setXx(boolean xx) {
		this.xx = xx;
	}

	public boolean isNx() {
		return nx;
	}

	public void setNx(boolean nx) {
		this.nx = nx;
	}

	public long getMillisecondsToExpire() {
		return millisecondsToExpire;
	}

	public void setMillisecondsToExpire(long millisecondsToExpire) {
		this.millisecondsToExpire = millisecondsToExpire;
	}

	public int getSecondsToExpire() {
		return secondsToExpire;
	}

	public void setSecondsToExpire(int secondsToExpire) {
		this.secondsToExpire = secondsToExpire;
	}
}
