/*
 * Creates etcd-backed locks that share the client given to the constructor. Each createLock call
 * returns a new, not-yet-locked EtcdLockImpl for the given directory and name.
 */
package com.zaldavan.springframework.core.lock.impl.etcd;

import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.lock.ICssLock;
import com.zaldavan.springframework.core.lock.impl.AbsLockManager;

import io.etcd.jetcd.Client;

/**
 * 基于etcd的分布式锁实现
 *
 */
public class EtcdLockManager extends AbsLockManager {

    private Client client;

    public EtcdLockManager(Client client) {
        // A null client is rejected here, so no lock this manager creates can hold a null client.
        if (client == null) {
            throw new CssException("etcd客户端不能为null");
        }
        this.client = client;
    }

    public ICssLock createLock(String[] directory, String name, String description) {
        return new EtcdLockImpl(directory, name, description, client);
    }

}
