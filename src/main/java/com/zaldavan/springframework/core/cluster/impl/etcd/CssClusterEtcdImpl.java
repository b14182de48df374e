/*
 * Implements the cluster contract on an etcd key space laid out by CssClusterEtcdPath. Membership
 * is read from keys under the cluster's member prefix; subcribeMembers watches that prefix and
 * re-reads the whole set into a cache on every change. Events are published by putting an encoded
 * string on one key per cluster, or on a key shared by all clusters. startListenClusterEvent
 * watches both keys, decodes each PUT and hands the batch to the inherited dispatch. The subscribe
 * and listen calls store watchers, which the matching stop calls, and close, release.
 */
package com.zaldavan.springframework.core.cluster.impl.etcd;

import com.zaldavan.springframework.core.cluster.base.AbsCssCluster;
import com.zaldavan.springframework.core.cluster.event.CssClusterEvent;
import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.common.exception.CssException;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.Watch;
import io.etcd.jetcd.kv.GetResponse;
import io.etcd.jetcd.options.GetOption;
import io.etcd.jetcd.options.OptionsUtil;
import io.etcd.jetcd.options.PutOption;
import io.etcd.jetcd.options.WatchOption;
import io.etcd.jetcd.watch.WatchEvent;
import io.etcd.jetcd.watch.WatchResponse;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ExecutionException;

/**
 * 基于ETCD的集群服务实现类
 */
public class CssClusterEtcdImpl extends AbsCssCluster {

    private static final CssLogger log = CssLogger.getLogger(CssClusterEtcdImpl.class);
    
    /**
     * Charset used for every key and value conversion in this class.
     */
    protected static final Charset UTF8 = Charset.forName("UTF8");
    
    private final Client client;
    
    /**
     * 集群成员变化监视类
     */
    private Watch.Watcher clusterMemberWatcher;

    /**
     * 集群成员缓存
     */
    private Set<String> members;

    /**
     * 集群事件变化监视类
     */
    private Watch.Watcher clusterEventWatcher;
    
    /**
     * 所有集群通用事件监视类
     */
    private Watch.Watcher allClusterEventWatcher;

    /**
     * Etcd路径设置
     */
    private final CssClusterEtcdPath clusterPath;

    public CssClusterEtcdImpl(String clusterName, CssClusterEtcdPath clusterPath, Client client) {
        super(clusterName);
        this.clusterPath = clusterPath;
        this.client = client;
    }

    @Override
    public void subcribeMembers() {
        // The range from the prefix up to prefixEndOf(prefix) covers every key starting with the
        // prefix, so any member key that is added, changed or removed triggers a refresh.
        Watch watchClient = client.getWatchClient();
        ByteSequence clusterMemberPrefix = buildClusterMemberPrefix(clusterName);
        WatchOption watchOption = WatchOption.newBuilder().withRange(OptionsUtil.prefixEndOf(clusterMemberPrefix))
                .build();
        WatchMemberListener listener = new WatchMemberListener();
        clusterMemberWatcher = watchClient.watch(clusterMemberPrefix, watchOption, listener);
    }

    @Override
    public void unsubcribeMembers() {
        if (clusterMemberWatcher != null) {
            // Once the watcher is cleared, getLocalClusterMembers skips the cache and queries etcd
            // again.
            clusterMemberWatcher.close();
            clusterMemberWatcher = null;
        }
    }

    @Override
    public void startListenClusterEvent() {
        Watch watchClient = client.getWatchClient();
        // Own-cluster events arrive on one exact key, e.g. /css-cluster/events/app/cluster_command
        // for cluster "app" under the default root; DEFAULT options watch that key only, not a
        // prefix.
        ByteSequence buildClusterEventKey = buildClusterEventKey(clusterName, clusterPath.getClusterCommonEventName());
        ClusterEventListener listener = new ClusterEventListener();
        clusterEventWatcher = watchClient.watch(buildClusterEventKey, WatchOption.DEFAULT, listener);
        // A second watcher on the shared all-cluster key uses the same listener, so both sources
        // feed one dispatch path.
        allClusterEventWatcher = watchClient.watch(toByteSequence(clusterPath.getClusterEventAllClusterKey()),
                WatchOption.DEFAULT, listener);
    }

    @Override
    public List<String> getClusterWatchEvents(String clusterName) {
        // The list template ends in a slash, so the prefix for "app" is /css-cluster/events/app/
        // and does not match keys of cluster "app2".
        String key = String.format(clusterPath.getClusterEventListTpl(), clusterName);
        try {
            ByteSequence keyBs = toByteSequence(key);
            GetOption option = GetOption.newBuilder().withRange(OptionsUtil.prefixEndOf(keyBs)).build();
            List<KeyValue> kvs = client.getKVClient().get(keyBs, option).get().getKvs();
            List<String> events = new ArrayList<>(kvs.size());
            for (KeyValue kv : kvs) {
                String eventKey = kv.getKey().toString(UTF8);
                // Stripping the prefix keeps only the event name:
                // /css-cluster/events/app/cluster_command yields "cluster_command".
                eventKey = eventKey.substring(key.length());
                events.add(eventKey);
            }
            return events;
        } catch (InterruptedException | ExecutionException e) {
            log.error(e, "查询集群" + clusterName + "关注的事件列表时出错");
            throw new CssException("获取集群" + key + "关注的事件列表时出错" + e.getMessage());
        }
    }

    @Override
    public void stopListenClusterEvent() {
        // Each watcher is closed only if present and then cleared, so a second call, or a call
        // before listening started, does nothing.
        if (clusterEventWatcher != null) {
            clusterEventWatcher.close();
            clusterEventWatcher = null;
        }
        if(allClusterEventWatcher != null) {
            allClusterEventWatcher.close();
            allClusterEventWatcher = null;
        }
    }

    @Override
    public void sendClusterEvent(String clusterName, CssClusterEvent event) throws CssException {
        // Encoding runs first, so a '|' in the source, event id or command throws CssException
        // before any write.
        String eventValue = ClusterEventCodec.encode(event);
        // A null cluster name targets this instance's own cluster.
        if (clusterName == null) {
            clusterName = this.clusterName;
        }
        ByteSequence buildClusterEventKey = buildClusterEventKey(clusterName, clusterPath.getClusterCommonEventName());
        // Every event for a cluster overwrites the same key, and listeners receive each put as a
        // watch event. The returned future is not awaited, so this returns before etcd has applied
        // the write.
        client.getKVClient().put(buildClusterEventKey, toByteSequence(eventValue), PutOption.DEFAULT);
    }

    @Override
    public void sendClusterEventToAllCluster(CssClusterEvent event) throws CssException {
        String eventValue = ClusterEventCodec.encode(event);
        // The listeners of every cluster watch this one shared key, so a single put reaches each
        // listening cluster.
        client.getKVClient().put(toByteSequence(clusterPath.getClusterEventAllClusterKey()), toByteSequence(eventValue),
                PutOption.DEFAULT);
    }

    @Override
    public Set<String> getLocalClusterMembers() {
        // 缓存尚未由成员变化事件填充时，直接从Etcd查询
        if (clusterMemberWatcher == null || members == null) {
            return getClusterMembersFromEtcd(clusterName);
        }
        return members;
    }

    @Override
    public Set<String> getClusterMembers(String clusterName) {
        // The own cluster is checked first so it can use the cache; a null name fails this test
        // and gets the empty set below.
        if (this.clusterName.equals(clusterName)) {
            return getLocalClusterMembers();
        }

        if (clusterName == null) {
            return new HashSet<>(0);
        }

        return getClusterMembersFromEtcd(clusterName);
    }

    @Override
    public Set<String> getClusters() {
        // Many member keys can yield the same parsed cluster name, and the set keeps each name
        // once.
        Set<String> set = new HashSet<>();
        try {
            ByteSequence clusterMembersDir = toByteSequence(clusterPath.getClusterDir());
            GetOption getOption = GetOption.newBuilder().withRange(OptionsUtil.prefixEndOf(clusterMembersDir)).build();
            GetResponse res = client.getKVClient().get(clusterMembersDir, getOption).get();
            List<KeyValue> kvs = res.getKvs();
            kvs.forEach(kv -> {
                String value = kv.getValue().toString(UTF8);
                set.add(CssClusterMemberEtcdImpl.parseClusterName(value));
            });
        } catch (InterruptedException | ExecutionException e) {
            // InterruptedException or ExecutionException comes from get() before any name is
            // added, so the set returned is empty.
            log.error(e, "查询所有应用集群列表时出错");
        }
        return set;
    }

    private Set<String> getClusterMembersFromEtcd(String clusterName) {
        Set<String> set = new HashSet<>();
        try {
            ByteSequence buildClusterMemberPrefix = buildClusterMemberPrefix(clusterName);
            GetOption getOption = GetOption.newBuilder().withRange(OptionsUtil.prefixEndOf(buildClusterMemberPrefix))
                    .build();
            GetResponse res = client.getKVClient().get(buildClusterMemberPrefix, getOption).get();
            List<KeyValue> kvs = res.getKvs();
            kvs.forEach(kv -> {
                String value = kv.getValue().toString(UTF8);
                set.add(CssClusterMemberEtcdImpl.parseMemberName(value));
            });
        } catch (InterruptedException | ExecutionException e) {
            log.error(e, "查询集群" + clusterName + "成员列表时出错");
        }
        return set;
    }

    private void refreshClusterMembers() {
        // The cache is replaced with a freshly read set instead of being edited, so a set already
        // handed out by getLocalClusterMembers does not change.
        members = getClusterMembersFromEtcd(clusterName);
    }

    private ByteSequence buildClusterEventKey(String clusterName, String event) {
        // Fills the template with the cluster name, then the event name, e.g.
        // /css-cluster/events/app/cluster_command.
        String key = String.format(clusterPath.getClusterEventKeyTpl(), clusterName, event);
        return toByteSequence(key);
    }

    private ByteSequence buildClusterMemberPrefix(String clusterName) {
        // E.g. /css-cluster/clusters/app/; the trailing slash keeps the prefix from also matching
        // cluster "app2".
        String key = String.format(clusterPath.getClusterMemberKeyPrefixTpl(), clusterName);
        return toByteSequence(key);
    }

    private ByteSequence toByteSequence(String text) {
        return ByteSequence.from(text, UTF8);
    }

    /**
     * 集群成员变化监视类
     */
    private class WatchMemberListener implements Watch.Listener {

        @Override
        public void onNext(WatchResponse response) {
            // The response content is ignored, and every change triggers a full re-read of the
            // member prefix.
            refreshClusterMembers();
        }

        @Override
        public void onError(Throwable throwable) {
        }

        @Override
        public void onCompleted() {
        }
    }

    /**
     * 集群事件变化监视类
     */
    private class ClusterEventListener implements Watch.Listener {

        private final CssLogger log = CssLogger.getLogger(ClusterEventListener.class);

        @Override
        public void onNext(WatchResponse response) {
            List<WatchEvent> events = response.getEvents();
            if (events != null && events.size() > 0) {
                List<CssClusterEvent> list = new ArrayList<>();
                events.forEach(watchEvent -> {
                    // Only PUT events carry a new message; a deletion of the key is skipped.
                    if (watchEvent.getEventType() == WatchEvent.EventType.PUT) {
                        try {
                            CssClusterEvent event = ClusterEventCodec
                                    .decode(watchEvent.getKeyValue().getValue().toString(UTF8));
                            list.add(event);
                        } catch (Exception e) {
                            log.error(e, "解析事件信息时出错");
                        }
                    }
                });
                // A batch in which every event was skipped is not dispatched.
                if (list.isEmpty()) return;
                processClusterEvents(list);
            }
        }

        @Override
        public void onError(Throwable throwable) {
        }

        @Override
        public void onCompleted() {
        }
    }

    /**
     * 事件编码转换类
     */
    private static class ClusterEventCodec {

        /**
         * Encoded layout is v1|sourceId|eventId|cmd|parameter, with null fields written as $NULL$.
         */
        private static final String VERSION = "v1";
        private static final String SPLIT = "|";
        private static final String NULL = "$NULL$";

        /**
         * 编码事件
         * 
         * @param event
         */
        static String encode(CssClusterEvent event) {
            // Only the first three fields are checked for '|'. The parameter may contain it
            // because decode splits into at most five parts.
            check(event.getSourceId());
            check(event.getEventId());
            check(event.getCmd());
            StringJoiner joiner = new StringJoiner(SPLIT);
            joiner.add(VERSION);
            join(joiner, event.getSourceId());
            join(joiner, event.getEventId());
            join(joiner, event.getCmd());
            join(joiner, event.getParameter());
            return joiner.toString();
        }

        static void join(StringJoiner joiner, String value) {
            if (value == null) {
                joiner.add(NULL);
            } else {
                joiner.add(value);
            }
        }

        static void check(String value) {
            if (value == null || value.isEmpty()) {
                return;
            }
            int idx = value.indexOf(SPLIT);
            if (idx != -1) {
                throw new CssException("事件信息中不允许包含'|'");
            }
        }

        /**
         * 解析事件
         * 
         * @param encoded
         */
        static CssClusterEvent decode(String encoded) {
            // Limit 5 keeps any '|' inside the parameter: v1|n1|reload|clear|a|b gives parameter
            // "a|b". arr[0] holds the version and is not read, and a field whose text is exactly
            // $NULL$ comes back as null.
            String[] arr = encoded.split("\\|", 5);
            String sourceId = arr[1].equals(NULL) ? null : arr[1];
            String eventId = arr[2].equals(NULL) ? null : arr[2];
            String cmd = arr[3].equals(NULL) ? null : arr[3];
            String parameter = arr[4].equals(NULL) ? null : arr[4];
            return new CssClusterEvent(sourceId, eventId, cmd, parameter);
        }
    }
}
