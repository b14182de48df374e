/*
 * Keeps one instance listed in the shared Redis hash of cluster members. registerSelf starts a
 * daemon thread that writes the member's name with an expiry time 15 minutes ahead and repeats
 * every 10 minutes. Readers in CssClusterRedisImpl drop entries whose expiry has passed.
 * unregisterSelf only stops that thread.
 */
package com.zaldavan.springframework.core.cluster.impl.redis;

import com.zaldavan.springframework.core.cluster.base.AbsCssClusterMember;
import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;

public class CssClusterMemberRedisImpl extends AbsCssClusterMember {

	private final CssRedisClient client;
	private CssClusterMemberRedisRegister register;

	public CssClusterMemberRedisImpl(String instanceId, String clusterName, CssRedisClient client) {
		super(instanceId, clusterName);
		this.client = client;
	}

	@Override
	public void registerSelf() {
		// Starts a refresher only when none is running, so calling registerSelf again does not
		// start a second thread.
		if (register == null) {
			long interval = 1000 * 60 * 10;// 间隔10分钟
			register = new CssClusterMemberRedisRegister(interval);
			register.start();
		}
	}

	/**
	 * It outlasts the 10-minute refresh interval by 5 minutes, so readers see the entry as live
	 * between two successful refreshes.
	 */
	private final long ms15min = 1000 * 60 * 15;// 15分钟(毫秒)

	private void register() {
		long timeoutAtMs = System.currentTimeMillis() + ms15min;
		// The hash field is memberName and the value is an absolute expiry time in epoch
		// milliseconds, stored as a decimal string.
		client.hSet(CssClusterRedisImpl.CLUSTER_INSTANCE_HASH, this.memberName, Long.toString(timeoutAtMs));
	}

	@Override
	public void unregisterSelf() {
		if (register != null) {
			// Only stops further refreshes; the hash entry stays until readers find it past its
			// expiry time. A later registerSelf starts a new register thread.
			register.stopRegister();
			register = null;
		}
	}

	private class CssClusterMemberRedisRegister extends Thread {

		private final CssLogger log = CssLogger.getLogger(CssClusterMemberRedisRegister.class);;
		private long interval;
		/**
		 * Volatile, so a stop set from another thread is seen by the loop. The loop notices it
		 * only after the current sleep ends, which can take up to one interval.
		 */
		private volatile boolean stop;

		public CssClusterMemberRedisRegister(long interval) {
			super.setDaemon(true);
			super.setName("CssClusterMemberRedisRegister");
			this.interval = interval;
		}

		@Override
		public void run() {
			while (!stop) {
				try {
					register();// 注册
				} catch (Throwable e) {
					// Catching Throwable keeps the loop alive after a Redis failure; the sleep in
					// finally also paces the retries.
					log.error("注册集群成员时出错", e);
				} finally {
					try {
						Thread.sleep(interval);
					} catch (InterruptedException e) { // no handle
					}
				}
			}
		}

		public void stopRegister() {
			this.stop = true;
		}
	}
}
