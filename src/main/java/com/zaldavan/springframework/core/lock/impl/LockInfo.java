/*
 * Describes one held lock: where it sits (directory path parts and name), who holds it (user,
 * session, server and thread) and when it was created. All fields are plain values with getters
 * and setters and no logic.
 */
package com.zaldavan.springframework.core.lock.impl;

/**
 * 锁信息，以JSON格式存放在锁的存储中
 */
public class LockInfo {

	/**
	 * The directory path, split into segments; it stays null until set.
	 */
	private String[] directory;

	private String name;

	private String description;

	private String userId;

	private String sessionId;

	private String serverName;

	/**
	 * A primitive, so an unset value reads as 0 rather than null; threadId behaves the same way.
	 */
	private long createTime;

	private long threadId;

	/**
	 * An identifier string kept next to the descriptive fields; it stays null until set.
	 */
	private String lockId;

	public String[] getDirectory() {
		return directory;
	}

	public void setDirectory(String[] directory) {
		this.directory = directory;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	public String getLockId() {
		return lockId;
	}

	public void setLockId(String lockId) {
		this.lockId = lockId;
	}
}
