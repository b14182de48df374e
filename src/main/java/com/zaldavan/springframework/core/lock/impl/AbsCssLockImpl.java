/*
 * Base for lock implementations that holds a lock's directory, name, description and state, and
 * derives its backend key from directory and name at construction. Subclasses implement the
 * locking and can update locked and lockId; createLockInfo snapshots these with the current user,
 * session, server and thread.
 */
package com.zaldavan.springframework.core.lock.impl;

import com.zaldavan.springframework.core.boot.CssEnvInfoHolder;
import com.zaldavan.springframework.core.common.session.CssSession;
import com.zaldavan.springframework.core.common.session.CssSessionHolder;
import com.zaldavan.springframework.core.lock.ICssLock;
import com.zaldavan.springframework.core.utils.CssSessionUtils;
import com.zaldavan.springframework.utils.CssSystemUtils;

/**
 * 锁的抽象类
 * 包含锁基本信息
 */
public abstract class AbsCssLockImpl implements ICssLock{

	protected final String[] directory;
	protected final String name;
	protected final String description;
	protected boolean locked = false;
	protected String lockInnerKey;
	protected String lockId;

	public AbsCssLockImpl(String[] directory,String name,String description) {
		// A null or empty directory falls back to the default, so new String[0] and name x give
		// the key /css-locks/default/-x.
		if(directory == null || directory.length == 0){
			directory = LockInnerSupports.LOCK_DEFAULT_DIRECTORY;
		}
		// Copies the array so later changes to the caller's array do not alter the stored
		// directory or make it differ from the key.
		this.directory = new String[directory.length];
		System.arraycopy(directory,0,this.directory,0,directory.length);
		// Throws on a null name; the key built next uses the trimmed name, so " a" and "a" give
		// the same key.
		this.name = name.trim();
		lockInnerKey = LockInnerSupports.generateLockInnerKey(this.directory,this.name);
		this.description = description;
	}

	/**
	 * 创建锁信息对象
	 * @return
	 */
	protected LockInfo createLockInfo(){
		LockInfo info = new LockInfo();
		info.setDirectory(directory);
		info.setName(name);
		info.setDescription(description);
		info.setUserId(CssSessionUtils.getUserId());
		CssSession session = CssSessionHolder.get(false);
		info.setSessionId(session != null ? session.getSessionId() : "");
		// Server name is application:ip:port; a missing session yields an empty session id.
		String serverName = CssEnvInfoHolder.get().getApplicationName() + ":" + CssSystemUtils.getLocalIp() + ":" + CssEnvInfoHolder.get().getPort();
		info.setServerName(serverName);
		info.setCreateTime(System.currentTimeMillis());
		info.setThreadId(Thread.currentThread().getId());
		info.setCreateTime(System.currentTimeMillis());
		info.setThreadId(Thread.currentThread().getId());
		info.setLockId(lockId);
		return info;
	}

	@Override
	public boolean lock(){
		// Passes 30000 to the deprecated lock(long), which waits that many seconds via tryLock.
		return lock(30000L);
	}

	public String getLockInnerKey() {
		return lockInnerKey;
	}
	
	@Override
	public String getLockId() {
		return lockId;
	}

	@Override
	public String[] getDirectory() {
		return directory;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

}
