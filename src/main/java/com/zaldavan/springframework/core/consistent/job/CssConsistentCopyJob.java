/*
 * Runs a daemon thread that periodically has the service move committed or rolled-back records
 * into the history table. It sleeps before each pass, so the first copy comes one interval after
 * start. copy() logs and swallows any exception so that one bad pass does not end the loop.
 */
package com.zaldavan.springframework.core.consistent.job;

import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.consistent.CssConsistentProperties;
import com.zaldavan.springframework.core.consistent.service.CssConsistentService;

/**
 * 迁移任务
 * 
 */
public class CssConsistentCopyJob extends Thread {
	private static final CssLogger log = CssLogger.getLogger(CssConsistentCopyJob.class);

	private volatile boolean run;
	private CssConsistentService service;
	private CssConsistentProperties properties;

	public CssConsistentCopyJob(CssConsistentProperties properties,
			CssConsistentService service) {
		this.properties = properties;
		this.service = service;
		this.setName("CssConsistentCopyJob");
		this.setDaemon(true);
	}

	public void shutdown() {
		this.run = false;
	}

	public void copy() {
		try {
			log.info("事务表迁移开始！");
			this.service.copyToLs();
			log.info("事务表迁移结束！");
		} catch (Exception e) {
			log.error("事务表迁移失败！", e);
		}
	}

	@Override
	public void run() {
		this.run = true;
		while (this.run) {
			try {
				// The interval is in minutes: a value of 5 sleeps 300000 ms.
				Thread.sleep(this.properties.getCopyInterval() * 60 * 1000L);
			} catch (InterruptedException e) {
				log.error("线程中断异常", e);
			}

			this.copy();
		}
	}

}
