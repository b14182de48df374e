/*
 * Holds the member and cluster names that identify one node, while subclasses define how the node
 * registers itself with registerSelf and withdraws with unregisterSelf.
 */
package com.zaldavan.springframework.core.cluster.base;

/**
 * 集群成员抽象类
 */
public abstract class AbsCssClusterMember {

    protected final String memberName;

    protected final String clusterName;

    public AbsCssClusterMember(String memberName, String clusterName) {
        this.memberName = memberName;
        this.clusterName = clusterName;
    }

    /**
     * 注册成员信息
     */
    public abstract void registerSelf();

    /**
     * 取消注册成员信息
     */
    public abstract void unregisterSelf();

    public String getMemberName() {
        return memberName;
    }

    public String getClusterName() {
        return clusterName;
    }
}
