/*
 * Runs a daemon thread that, every rollbackInterval minutes, has the service roll back records
 * marked for rollback. Its loop matches the retry and copy jobs: sleep, then one pass, repeating
 * while the flag set at the start of run() stays true.
 */
package com.zaldavan.springframework.core.consistent.job;

import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.consistent.CssConsistentProperties;
import com.zaldavan.springframework.core.consistent.service.CssConsistentService;

/**
 * 回滚任务
 * 
 */
public class CssConsistentRollbackJob extends Thread {
	private static final CssLogger log = CssLogger.getLogger(CssConsistentRollbackJob.class);

	private volatile boolean run;
	private CssConsistentService service;
	private CssConsistentProperties properties;

	public CssConsistentRollbackJob(CssConsistentProperties properties,
			CssConsistentService service) {
		this.properties = properties;
		this.service = service;
		this.setName("CssConsistentRollbackJob");
		this.setDaemon(true);
	}

	public void shutdown() {
		this.run = false;
	}

	/**
	 * Any exception from the service is logged here rather than thrown, so the loop keeps running.
	 */
	public void rollback() {
		try {
			log.info("一致性回滚开始！");
			this.service.rollback();
			log.info("一致性回滚结束！");
		} catch (Exception e) {
			log.error("一致性回滚失败！", e);
		}
	}

	@Override
	public void run() {
		this.run = true;
		while (this.run) {
			try {
				// For example, an interval of 2 waits 120000 ms.
				Thread.sleep(this.properties.getRollbackInterval() * 60 * 1000L);
			} catch (InterruptedException e) {
				log.error("线程中断异常", e);
			}

			this.rollback();
		}
	}

}
