/*
 * Holds one row of the active consistency table. A row is inserted as uncommitted with both
 * counters at 0, advanced by the service's retry or rollback passes, then copied to the history
 * table and deleted by txid. Type and status store the string codes of ConsistentType and
 * ConsistentStatus.
 */
package com.zaldavan.springframework.core.consistent.pojo.domain;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 分布式事务：事务主表
 * 
 */
public class CssConsistentTxDO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 事务id
	 */
	private String txid;
	/**
	 * 业务id（单号）
	 */
	private String ywid;
	/**
	 * 服务bean名称
	 */
	private String serviceBeanName;
	/**
	 * 类型 1：重试；2：回滚
	 */
	private String type;
	/**
	 * 状态 1：未完成；2：已完成；3：已回滚
	 */
	private String status;
	/**
	 * 应用名称
	 */
	private String applicationName;
	/**
	 * 下次的处理时间
	 */
	private LocalDateTime nextProcessTime;
	/**
	 * 当前重试次数
	 */
	private Integer currentRetryTime;
	/**
	 * 当前回滚次数
	 */
	private Integer currentRollbackTime;
	/**
	 * 最大重试次数
	 */
	private Integer maxRetryTime;
	/**
	 * 最大回滚次数
	 */
	private Integer maxRollbackTime;
	/**
	 * 参数
	 */
	private String params;
	/**
	 * 录入日期
	 */
	private LocalDateTime lrrq;
	/**
	 * 修改日期
	 */
	private LocalDateTime xgrq;

	public String getTxid() {
		return this.txid;
	}

	public void setTxid(String txid) {
		this.txid = txid;
	}

	public String getYwid() {
		return this.ywid;
	}

	public void setYwid(String ywid) {
		this.ywid = ywid;
	}

	/**
	 * Resolved by name as an ICssConsistentService bean. A blank value makes a pass log an error
	 * and skip the call after the counter has already moved.
	 */
	public String getServiceBeanName() {
		return this.serviceBeanName;
	}

	public void setServiceBeanName(String serviceBeanName) {
		this.serviceBeanName = serviceBeanName;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getApplicationName() {
		return this.applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	/**
	 * Set at insert to now plus the retry or rollback interval in minutes; for example, a row
	 * created at 10:00 with a 5-minute interval gets 10:05.
	 */
	public LocalDateTime getNextProcessTime() {
		return this.nextProcessTime;
	}

	public void setNextProcessTime(LocalDateTime nextProcessTime) {
		this.nextProcessTime = nextProcessTime;
	}

	/**
	 * The retry pass sends this value and the value plus one to the update, and skips the bean
	 * call for the row when no row is updated.
	 */
	public Integer getCurrentRetryTime() {
		return this.currentRetryTime;
	}

	public void setCurrentRetryTime(Integer currentRetryTime) {
		this.currentRetryTime = currentRetryTime;
	}

	public Integer getCurrentRollbackTime() {
		return this.currentRollbackTime;
	}

	public void setCurrentRollbackTime(Integer currentRollbackTime) {
		this.currentRollbackTime = currentRollbackTime;
	}

	/**
	 * Compared against the current retry count plus one to decide when a row becomes a rollback
	 * row. It must be non-null whenever the max rollback count is nonzero, because that check
	 * unboxes it.
	 */
	public Integer getMaxRetryTime() {
		return this.maxRetryTime;
	}

	public void setMaxRetryTime(Integer maxRetryTime) {
		this.maxRetryTime = maxRetryTime;
	}

	/**
	 * Read in the retry check, where 0 or null means the row never switches to rollback.
	 */
	public Integer getMaxRollbackTime() {
		return this.maxRollbackTime;
	}

	public void setMaxRollbackTime(Integer maxRollbackTime) {
		this.maxRollbackTime = maxRollbackTime;
	}

	public String getParams() {
		return this.params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public LocalDateTime getLrrq() {
		return this.lrrq;
	}

	public void setLrrq(LocalDateTime lrrq) {
		this.lrrq = lrrq;
	}

	public LocalDateTime getXgrq() {
		return this.xgrq;
	}

	public void setXgrq(LocalDateTime xgrq) {
		this.xgrq = xgrq;
	}

}
