/*
 * Pairs a cluster event with its routing targets for the Redis channel. A null target cluster
 * makes every cluster's listener process the event. A null target instance makes every instance of
 * the target cluster process it.
 */
package com.zaldavan.springframework.core.cluster.impl.redis;

import com.zaldavan.springframework.core.cluster.event.CssClusterEvent;

/**
 * 基于redis的集群事件
 */
public class CssClusterEventRedis {

	private final CssClusterEvent event;
	private String targetCluster;
	private String targetInstanceId;

	public CssClusterEventRedis(CssClusterEvent event) {
		this.event = event;
	}

	public String getTargetCluster() {
		return targetCluster;
	}

	public void setTargetCluster(String targetCluster) {
		this.targetCluster = targetCluster;
	}

	public String getTargetInstanceId() {
		return targetInstanceId;
	}

	public void setTargetInstanceId(String targetInstanceId) {
		this.targetInstanceId = targetInstanceId;
	}

	public CssClusterEvent getEvent() {
		return event;
	}
}
