/*
 * Backend factory that turns directory, name and description into a lock.
 */
package com.zaldavan.springframework.core.lock.impl;

import com.zaldavan.springframework.core.lock.ICssLock;

/**
 * 锁管理
 */
public abstract class AbsLockManager{
	public abstract ICssLock createLock(String[] directory,String name,String description);
}
