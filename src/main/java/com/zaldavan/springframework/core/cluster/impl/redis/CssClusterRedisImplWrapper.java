/*
 * Provides one-shot static helpers for tools that need cluster data or want to send an event
 * without joining a cluster. Each call builds a temporary CssClusterRedisImpl on the given client,
 * runs one query or publish, and passes the instance to CssIOUtils.safeClose in a finally block.
 * The temporary cluster and instance names do not change any result here: membership comes from
 * the shared hash, and sending publishes to the shared channel.
 */
package com.zaldavan.springframework.core.cluster.impl.redis;

import com.zaldavan.springframework.core.cluster.event.CssClusterEvent;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;
import com.zaldavan.springframework.utils.CssIOUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CssClusterRedisImplWrapper {
	public static List<String> getClusters(CssRedisClient client, String root) {
		CssClusterRedisImpl cluster = null;
		try {
			// The fixed name "tempcluster" is only the helper's own identity. getClusters reads
			// every entry of the shared hash regardless of it, and deletes the expired ones.
			cluster = new CssClusterRedisImpl("tempcluster", "tmpcluster:localhost:0000", client);
			Set<String> clusters = cluster.getClusters();
			return new ArrayList<>(clusters);
		} finally {
			// The instance is null here only if the constructor threw.
			if (cluster != null) {
				CssIOUtils.safeClose(cluster);
			}
		}
	}

	public static List<String> getClusterMembers(CssRedisClient client, String clusterName, String root) {
		CssClusterRedisImpl cluster = null;
		try {
			cluster = new CssClusterRedisImpl("tempcluster", "tmpcluster:localhost:0000", client);
			// The asked-for clusterName is compared against each instance-ID prefix, so the
			// temporary name has no effect on which members are returned.
			Set<String> clusterMembers = cluster.getClusterMembers(clusterName);
			return new ArrayList<>(clusterMembers);
		} finally {
			if (cluster != null) {
				CssIOUtils.safeClose(cluster);
			}
		}
	}

	public static List<String> getClusterWatchEvents(CssRedisClient client, String clusterName, String root) {
		CssClusterRedisImpl cluster = null;
		try {
			cluster = new CssClusterRedisImpl("tempcluster", "tmpcluster:localhost:0000", client);
			// Passes through the result of CssClusterRedisImpl.getClusterWatchEvents, which
			// returns null.
			return cluster.getClusterWatchEvents(clusterName);
		} finally {
			if (cluster != null) {
				CssIOUtils.safeClose(cluster);
			}
		}
	}

	public static void sendEvent(CssRedisClient client, String clusterName, String root, String sourceId, String eventId, String cmd, String parameter) {
		CssClusterRedisImpl cluster = null;
		try {
			cluster = new CssClusterRedisImpl("tempcluster", "tmpcluster:localhost:0000", client);
			CssClusterEvent event = new CssClusterEvent(sourceId, eventId, cmd, parameter);
			// The event goes only to listeners whose cluster name equals clusterName. No target
			// instance is set, so every instance in that cluster processes it.
			cluster.sendClusterEvent(clusterName, event);
		} finally {
			if (cluster != null) {
				CssIOUtils.safeClose(cluster);
			}
		}
	}

	public static void sendEventToAll(CssRedisClient client, String root, String sourceId, String eventId, String cmd, String parameter) {
		CssClusterRedisImpl cluster = null;
		try {
			cluster = new CssClusterRedisImpl("tempcluster", "tmpcluster:localhost:0000", client);
			CssClusterEvent event = new CssClusterEvent(sourceId, eventId, cmd, parameter);
			cluster.sendClusterEventToAllCluster(event);
		} finally {
			if (cluster != null) {
				CssIOUtils.safeClose(cluster);
			}
		}
	}
}
