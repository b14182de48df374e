/*
 * Runs one-shot etcd cluster queries and sends without keeping a cluster object around. Each
 * method builds a CssClusterEtcdPath from the given root and wraps the caller's Client in a fresh
 * CssClusterEtcdImpl. It then makes one call and passes the instance to CssIOUtils.safeClose in a
 * finally block. No method subscribes or listens, so closing finds no watchers to release, and the
 * Client itself is never closed here.
 */
package com.zaldavan.springframework.core.cluster.impl.etcd;

import com.zaldavan.springframework.core.cluster.event.CssClusterEvent;
import com.zaldavan.springframework.utils.CssIOUtils;

import io.etcd.jetcd.Client;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 基于ETCD实现的集群包装类，对集群服务进行封装，可以进行一些简单的集群查询操作
 */
public class CssClusterEtcdImplWrapper {

    /**
     * 获取所有集群名称
     * 
     * @param client  ETCD客户端
     * @param root 集群的Etcd路径
     * @return 集群名称列表
     */
    public static List<String> getClusters(Client client, String root){
        CssClusterEtcdPath scp = new CssClusterEtcdPath(root);
        CssClusterEtcdImpl cluster = null;
        try {
            // The instance's own name "tempcluster" is used only where a call falls back to its
            // own cluster.
            cluster = new CssClusterEtcdImpl("tempcluster", scp, client);
            Set<String> clusters = cluster.getClusters();
            // The list copies a HashSet, so its order is unspecified.
            return new ArrayList<>(clusters);
        }finally {
            if(cluster != null) {
                CssIOUtils.safeClose(cluster);
            }
        }
    }
    
    /**
     * 获取集群成员
     * @param client
     * @param clusterName 集群名称
     * @param root 集群的Etcd路径
     * @return 集群成员名称列表
     */
    public static List<String> getClusterMembers(Client client, String clusterName, String root){
        CssClusterEtcdPath scp = new CssClusterEtcdPath(root);
        CssClusterEtcdImpl cluster = null;
        try {
            cluster = new CssClusterEtcdImpl("tempcluster", scp, client);
            // A null name yields an empty list. The name "tempcluster" takes the local-members
            // path, which with no watcher still queries etcd.
            Set<String> clusterMembers = cluster.getClusterMembers(clusterName);
            return new ArrayList<>(clusterMembers);
        }finally {
            if(cluster != null) {
                CssIOUtils.safeClose(cluster);
            }
        }
    }
    
    /**
     * 获取集群侦听的事件列表
     * @param client
     * @param clusterName 集群名称
     * @param root 集群在ETCD上的路径
     * @return 集群侦听的事件列表
     */
    public static List<String> getClusterWatchEvents(Client client, String clusterName, String root){
        CssClusterEtcdPath scp = new CssClusterEtcdPath(root);
        CssClusterEtcdImpl cluster = null;
        try {
            cluster = new CssClusterEtcdImpl("tempcluster", scp, client);
            // Query failures surface here as CssException after the finally block has closed the
            // instance; the other two queries log errors and return empty lists instead.
            return cluster.getClusterWatchEvents(clusterName);
        }finally {
            if(cluster != null) {
                CssIOUtils.safeClose(cluster);
            }
        }
    }
    
    /**
     * 发送集群事件
     * @param client
     * @param clusterName 集群名称
     * @param root 集群在ETCD上的路径
     * @param sourceId 事件来源
     * @param eventId 事件Id
     * @param cmd 事件关注的操作
     * @param parameter 参数
     */
    public static void sendEvent(Client client, String clusterName, String root, String sourceId, String eventId, String cmd, String parameter){
        CssClusterEtcdPath scp = new CssClusterEtcdPath(root);
        CssClusterEtcdImpl cluster = null;
        try {
            cluster = new CssClusterEtcdImpl("tempcluster", scp, client);
            CssClusterEvent event = new CssClusterEvent(sourceId, eventId, cmd, parameter);
            // A null clusterName falls back to "tempcluster", which for root "/css-cluster" writes
            // /css-cluster/events/tempcluster/cluster_command. A '|' in sourceId, eventId or cmd
            // throws CssException before any write.
            cluster.sendClusterEvent(clusterName, event);
        }finally {
            if(cluster != null) {
                CssIOUtils.safeClose(cluster);
            }
        }
    }

    /**
     * 发送给所有集群的事件
     * @param client
     * @param root 集群在ETCD上的路径
     * @param sourceId 事件来源
     * @param eventId 事件Id
     * @param cmd 事件关注的操作
     * @param parameter 参数
     */
    public static void sendEventToAll(Client client, String root, String sourceId, String eventId, String cmd, String parameter){
        CssClusterEtcdPath scp = new CssClusterEtcdPath(root);
        CssClusterEtcdImpl cluster = null;
        try {
            cluster = new CssClusterEtcdImpl("tempcluster", scp, client);
            CssClusterEvent event = new CssClusterEvent(sourceId, eventId, cmd, parameter);
            // The event goes to the shared all-cluster key, so every cluster listening on it
            // receives it.
            cluster.sendClusterEventToAllCluster(event);
        }finally {
            if(cluster != null) {
                CssIOUtils.safeClose(cluster);
            }
        }
    }
}
