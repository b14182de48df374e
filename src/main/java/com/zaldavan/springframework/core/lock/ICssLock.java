package com.zaldavan.springframework.core.lock;

import java.util.concurrent.TimeUnit;

/**
 * 
 * 集群锁
 * 
 */
public interface ICssLock {
	
	/**
	 * 锁的组目录
	 * @return String[] 锁所在组目录
	 */
	public String[] getDirectory();

	/**
	 * 锁名称
	 * @return String 锁名称
	 */
	public String getName();

	/**
	 * 锁的描述
	 * @return String 锁描述
	 */
	public String getDescription();

	/**
	 * 锁超时时间
	 * @return long 锁自动超时时间，ms
	 */
	@Deprecated
	default long getTimeout() {
		// -1 means no timeout is given by this default.
		return -1l;
	}
	
	/**
	 * 加锁 <br>
	 * <code>
	 * 此方法将持续循环阻塞直到加锁成功
	 * </code>
	 */
	public boolean lock();
	
	/**
	 * 在给定的时间内加锁 <br>
	 * <code>
	 * 此方法将持续循环阻塞直到加锁成功或者超时<br>
	 * 超时后会尝试取消获取锁的任务
	 * </code>
	 * @param waitSeconds 等待超时时间，s
	 * @return true 指定的时间内加锁成功 false 指定时间超时没有获取到锁
	 */
	@Deprecated
	default boolean lock(long waitSeconds) {
		// The value is in seconds, not milliseconds.
		return tryLock(waitSeconds,TimeUnit.SECONDS);
	}
	
	/**
	 * Shorthand with the wait given in seconds.
	 */
	default boolean tryLock(long waitTimeSeconds) {
		return tryLock(waitTimeSeconds,TimeUnit.SECONDS);
	}
	
	/**
	 * 在给定的时间内加锁 <br>
	 * <code>
	 * 此方法将持续循环阻塞直到加锁成功或者超时<br>
	 * 超时后会尝试取消获取锁的任务
	 * </code>
	 * @param waitTime 等待超时时间
	 * @param unit 超时时间单位
	 * @return true 指定的时间内加锁成功 false 指定时间超时没有获取到锁
	 */
	public boolean tryLock(long waitTime,TimeUnit unit);

	/**
	 * 解锁
	 * @return true 解锁成功 false 解锁失败（可能没有加锁或者不是此线程加的锁）
	 */
	public boolean unlock();


	/**
	 * 锁id
	 * @return 锁id 唯一标识本锁
	 */
	public String getLockId();

	/**
	 * 是否已加锁
	 * @return true 已加锁 false 未加锁
	 */
	public boolean isLocked();
	/**
	 * 状态自查自修复
	 * @return String 锁描述
	 */
	public String checkLock();
}
