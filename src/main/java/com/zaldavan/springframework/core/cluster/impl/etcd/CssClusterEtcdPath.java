/*
 * Derives every etcd key and key template used by the etcd cluster code from one root directory.
 * The constructor normalizes the root once and builds all paths from it, so the values stay fixed
 * for the life of the instance. Templates carry %s slots, which String.format fills with a cluster
 * name and then a member or event name.
 */
package com.zaldavan.springframework.core.cluster.impl.etcd;

import com.zaldavan.springframework.utils.CssCommonUtils;

/**
 * Etcd路径工具类
 */
public class CssClusterEtcdPath {

    /**
     * 集群信息的根目录
     */
    private final String rootDir;

    /**
     * 存储所有集群成员信息的目录
     */
    private final String clusterDir;

    /**
     * 存储集群成员信息的Key前缀(拼接上机器名称即可到达machine-name Key)
     */
    private final String clusterMemberKeyPrefixTpl;
    
    /**
     * 存储集群成员信息的Key模板
     */
    private final String clusterMemberKeyFullTpl;

    /**
     * 集群事件目录
     */
    private final String eventDir;

    /**
     * 集群事件Key模板
     */
    private final String clusterEventKeyTpl;
    
    /**
     * 集群事件列表
     */
    private final String clusterEventListTpl;
    
    /**
     * 集群通用事件名称
     */
    private final String clusterCommonEventName  = "cluster_command";

    /**
     * 所有集群通用事件
     */
    private final String clusterEventAllClusterKey;

    public CssClusterEtcdPath() {
        this("/css-cluster");
    }

    public CssClusterEtcdPath(String rootDir) {
        // Values that CssCommonUtils.isNullOrEmpty accepts fall back to /css-cluster; any other
        // value is trimmed.
        if (CssCommonUtils.isNullOrEmpty(rootDir)) {
            rootDir = "/css-cluster";
        } else {
            rootDir = rootDir.trim();
        }
        // A leading slash is added when it is missing, so " demo " becomes /demo. A trailing slash
        // is kept, so "/demo/" gives /demo//clusters.
        this.rootDir = rootDir.startsWith("/") ? rootDir : "/" + rootDir;
        this.clusterDir = this.rootDir + "/clusters";
        // With root /demo these are /demo/clusters/%s/ and /demo/clusters/%s/%s, filled with the
        // cluster name and then the member name.
        this.clusterMemberKeyPrefixTpl = this.clusterDir + "/%s/";
        this.clusterMemberKeyFullTpl = clusterMemberKeyPrefixTpl + "%s";
        this.eventDir =  this.rootDir + "/events";
        this.clusterEventKeyTpl = eventDir + "/%s/%s";
        this.clusterEventListTpl =  eventDir + "/%s/";
        // The shared key /demo/events-all-cluster/cluster_command sits beside eventDir, not under
        // it, so the per-cluster event prefixes never include it.
        this.clusterEventAllClusterKey = this.rootDir + "/events-all-cluster/" + clusterCommonEventName;
    }

    public String getRootDir() {
        return rootDir;
    }

    public String getClusterDir() {
        return clusterDir;
    }

    public String getClusterMemberKeyPrefixTpl() {
        return clusterMemberKeyPrefixTpl;
    }

    public String getClusterMemberKeyFullTpl() {
        return clusterMemberKeyFullTpl;
    }

    public String getEventDir() {
        return eventDir;
    }

    public String getClusterEventKeyTpl() {
        return clusterEventKeyTpl;
    }

    public String getClusterEventListTpl() {
        return clusterEventListTpl;
    }

    public String getClusterCommonEventName() {
        return clusterCommonEventName;
    }

    public String getClusterEventAllClusterKey() {
        return clusterEventAllClusterKey;
    }
}
