/*
 * Runs a daemon thread that, every retryInterval minutes, has the service retry pending
 * uncommitted records. The loop flag is set when run() starts and cleared by shutdown(), and it is
 * checked only after a sleep and a retry pass complete. An interrupted sleep is logged and the
 * pass still runs.
 */
package com.zaldavan.springframework.core.consistent.job;

import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.consistent.CssConsistentProperties;
import com.zaldavan.springframework.core.consistent.service.CssConsistentService;

/**
 * 重试任务
 * 
 */
public class CssConsistentRetryJob extends Thread {
	private static final CssLogger log = CssLogger.getLogger(CssConsistentRetryJob.class);

	private volatile boolean run;
	private CssConsistentService service;
	private CssConsistentProperties properties;

	public CssConsistentRetryJob(CssConsistentProperties properties,
			CssConsistentService service) {
		this.properties = properties;
		this.service = service;
		this.setName("CssConsistentRetryJob");
		this.setDaemon(true);
	}

	public void shutdown() {
		this.run = false;
	}

	public void retry() {
		try {
			log.info("一致性重试开始！");
			this.service.retry();
			log.info("一致性重试结束！");
		} catch (Exception e) {
			log.error("一致性重试失败！", e);
		}
	}

	@Override
	public void run() {
		this.run = true;
		while (this.run) {
			try {
				Thread.sleep(this.properties.getRetryInterval() * 60 * 1000L);
			} catch (InterruptedException e) {
				log.error("线程中断异常", e);
			}

			// retry() catches every exception, so a failed pass never ends this thread.
			this.retry();
		}
	}

}
