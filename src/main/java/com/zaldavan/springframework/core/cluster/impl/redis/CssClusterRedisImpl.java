/*
 * Implements a cluster over Redis with two shared structures: a hash of instance IDs mapped to
 * expiry times, and one pub/sub channel for events. Membership queries read the whole hash, delete
 * entries whose expiry has passed and group the rest by the text before the first ':' of each
 * instance ID. Sending encodes the event with its targets into one pipe-separated line and
 * publishes it. Every subscriber receives every line, decodes it and keeps only events aimed at
 * all clusters, at its own cluster, or at its own instance ID.
 */
package com.zaldavan.springframework.core.cluster.impl.redis;

import com.zaldavan.springframework.core.boot.CssEnvInfoHolder;
import com.zaldavan.springframework.core.cluster.base.AbsCssCluster;
import com.zaldavan.springframework.core.cluster.event.CssClusterEvent;
import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;
import com.zaldavan.springframework.core.redis.cmd.CssRedisPubsubCommands;
import com.zaldavan.springframework.utils.CssSystemUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

public class CssClusterRedisImpl extends AbsCssCluster {
	protected final static Charset UTF8 = Charset.forName("UTF8");
	/**
	 * All clusters share this one channel, so filtering happens in onMessage and not in Redis.
	 */
	private final static String CLUSTER_EVENT_CHANNEL = "css-cluster-events";
	final static String CLUSTER_INSTANCE_HASH = "css-cluster-apps";// 集群成员信息HASH表
	private CssRedisClient client;
	private ClusterEventMessageListener clusterEventMessageListener;
	private final String instanceId;

	public CssClusterRedisImpl(String clusterName, String instanceId, CssRedisClient client) {
		super(clusterName);
		this.client = client;
		this.instanceId = instanceId;
	}

	public CssClusterRedisImpl(String clusterName, CssRedisClient client) {
		super(clusterName);
		this.client = client;
		// The instance ID has the form appName:ip:port; getClusterMembers and getClusters take the
		// part before the first ':' as the cluster name.
		this.instanceId = CssEnvInfoHolder.get().getApplicationName() + ":" + CssSystemUtils.getLocalIp() + ":" + CssEnvInfoHolder.get().getPort();// 本集群成员ID
	}

	public CssClusterRedisImpl(CssRedisClient client) {
		super(CssEnvInfoHolder.get().getApplicationName());
		this.client = client;
		this.instanceId = CssEnvInfoHolder.get().getApplicationName() + ":" + CssSystemUtils.getLocalIp() + ":" + CssEnvInfoHolder.get().getPort();// 本集群成员ID
	}

	@Override
	public void subcribeMembers() {}

	@Override
	public void unsubcribeMembers() {}

	@Override
	public void startListenClusterEvent() {
		if (clusterEventMessageListener == null) {
			clusterEventMessageListener = new ClusterEventMessageListener();
		}
		// The listener object is created once and reused, so stopListenClusterEvent can
		// unsubscribe the same object.
		client.asyncSubscribe(clusterEventMessageListener, CLUSTER_EVENT_CHANNEL);
	}

	@Override
	public List<String> getClusterWatchEvents(String clusterName) {
		// Returns null instead of a list.
		return null;
	}

	@Override
	public void stopListenClusterEvent() {
		if (clusterEventMessageListener != null) {
			client.unsubscribe(clusterEventMessageListener, CLUSTER_EVENT_CHANNEL);
			clusterEventMessageListener = null;
		}
	}

	@Override
	public void sendClusterEvent(String targetClusterName, CssClusterEvent event) throws CssException {
		CssClusterEventRedis evt = new CssClusterEventRedis(event);
		evt.setTargetCluster(targetClusterName);
		String message = ClusterEventCodec.encode(evt);
		client.publish(CLUSTER_EVENT_CHANNEL, message);
	}

	@Override
	public void sendClusterEventToAllCluster(CssClusterEvent event) throws CssException {
		// A null target is encoded as "$NULL$" and decoded back to null, so every listener on the
		// channel processes the event.
		this.sendClusterEvent(null, event);
	}

	@Override
	public Set<String> getLocalClusterMembers() {
		return getClusterMembers(this.clusterName);
	}

	@Override
	public Set<String> getClusterMembers(final String clusterName) {
		Map<String, String> all = client.hGetAll(CLUSTER_INSTANCE_HASH);
		Set<String> members = new HashSet<>();
		if (all != null && all.size() > 0) {
			long now = System.currentTimeMillis();
			all.forEach((instanceId, timeoutAtMsStr) -> {
				String cluster = instanceId.split(":")[0];
				if (clusterName.equals(cluster)) {
					// A value that is not a decimal number makes Long.valueOf throw
					// NumberFormatException, which ends the forEach.
					long timeoutAtMs = Long.valueOf(timeoutAtMsStr);
					if (now > timeoutAtMs) {
						// Reading therefore also prunes expired entries. An entry that expired but
						// is refreshed between hGetAll and hDel is still deleted.
						client.hDel(CLUSTER_INSTANCE_HASH, instanceId);
					} else {
						members.add(instanceId);
					}
				}
			});
		}
		return members;
	}

	@Override
	public Set<String> getClusters() {
		Map<String, String> all = client.hGetAll(CLUSTER_INSTANCE_HASH);
		Set<String> clusters = new HashSet<>();
		if (all != null && all.size() > 0) {
			long now = System.currentTimeMillis();
			all.forEach((instanceId, timeoutAtMsStr) -> {
				long timeoutAtMs = Long.valueOf(timeoutAtMsStr);
				if (now > timeoutAtMs) {
					client.hDel(CLUSTER_INSTANCE_HASH, instanceId);
				} else {
					String cluster = instanceId.split(":")[0];
					clusters.add(cluster);
				}
			});
		}
		return clusters;
	}

	private class ClusterEventMessageListener extends CssRedisPubsubCommands.MessageListener {

		@Override
		public void onMessage(String channel, String message) {
			// When the event targets another cluster or instance, the list stays empty and
			// processClusterEvents is still called with it.
			List<CssClusterEvent> events = new ArrayList<>();
			CssClusterEventRedis evt = ClusterEventCodec.decode(message);
			if (evt.getTargetCluster() == null) {// 所有集群都处理
				events.add(evt.getEvent());
			} else if (evt.getTargetCluster().equals(CssClusterRedisImpl.this.clusterName)) {// 当前集群处理
				if (evt.getTargetInstanceId() == null) {// 此集群所有实例都处理
					events.add(evt.getEvent());
				} else if (evt.getTargetInstanceId().equals(CssClusterRedisImpl.this.instanceId)) {// 当前实例处理
					events.add(evt.getEvent());
				}
			}
			CssClusterRedisImpl.this.processClusterEvents(events);
		}
	}

	/**
	 * Encoding and decoding for the one-line wire format on the channel. A null field is written
	 * as the "$NULL$" marker and read back as null.
	 */
	private static class ClusterEventCodec {
		private static final String VERSION = "v1";// 协议版本号
		private static final String SPLIT = "|";// 字段之间分隔符

		/**
		 * 集群事件信息编码 <br>
		 * 协议：v1|被通知集群|被通知实例|源ID|事件ID|命令|参数
		 * 
		 * @param evt
		 * @return
		 */
		static String encode(CssClusterEventRedis evt) {
			CssClusterEvent event = evt.getEvent();
			// Only sourceId, eventId and cmd are checked for '|'. The parameter may contain it,
			// because decode puts everything after the sixth separator into the last field.
			check(event.getSourceId());
			check(event.getEventId());
			check(event.getCmd());
			StringJoiner joiner = new StringJoiner(SPLIT);
			joiner.add(VERSION);
			ClusterEventCodec.join(joiner, evt.getTargetCluster());
			ClusterEventCodec.join(joiner, evt.getTargetInstanceId());
			ClusterEventCodec.join(joiner, event.getSourceId());
			ClusterEventCodec.join(joiner, event.getEventId());
			ClusterEventCodec.join(joiner, event.getCmd());
			ClusterEventCodec.join(joiner, event.getParameter());
			return joiner.toString();
		}

		static void join(StringJoiner joiner, String str) {
			if (str == null) {
				joiner.add(NULL);
			} else {
				joiner.add(str);
			}
		}

		static void check(String str) {
			if (str == null || str.isEmpty()) {
				return;
			}
			int idx = str.indexOf(SPLIT);
			if (idx != -1) {
				throw new CssException("事件信息中不允许包含'|'");
			}
		}

		private static final String NULL = "$NULL$";

		/**
		 * 集群事件信息解码 <br>
		 * 返回：0-被通知集群名 1-被通知实例ID 2-源ID 3-事件ID 4-事件命令 5-命令参数
		 * 
		 * @param str
		 * @return
		 */
		static CssClusterEventRedis decode(String str) {
			// The limit of 7 keeps any '|' in the parameter. For example,
			// "v1|$NULL$|$NULL$|a|e1|reload|x|y" gives the parameter "x|y" and null targets.
			// arr[0] (the version) is never read, and a line with fewer than 7 fields throws
			// ArrayIndexOutOfBoundsException.
			String[] arr = str.split("\\" + SPLIT, 7);// 返回：0-协议版本号 1-被通知集群名 2-被通知实例ID 3-源ID 4-事件ID 5-事件命令 6-命令参数
			String targetCluster = arr[1].equals(NULL) ? null : arr[1];
			String targetInstanceId = arr[2].equals(NULL) ? null : arr[2];
			String sourceId = arr[3].equals(NULL) ? null : arr[3];
			String eventId = arr[4].equals(NULL) ? null : arr[4];
			String cmd = arr[5].equals(NULL) ? null : arr[5];
			String parameter = arr[6].equals(NULL) ? null : arr[6];
			CssClusterEvent event = new CssClusterEvent(sourceId, eventId, cmd, parameter);
			CssClusterEventRedis evt = new CssClusterEventRedis(event);
			evt.setTargetCluster(targetCluster);
			evt.setTargetInstanceId(targetInstanceId);
			return evt;
		}
	}
}
