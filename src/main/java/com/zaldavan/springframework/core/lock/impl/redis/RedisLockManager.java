/*
 * Creates Redis-backed locks that share one client. A random instance id is generated per manager,
 * and each lock combines it with a JVM-wide sequence to get a lockId that distinguishes holders in
 * different processes.
 */
package com.zaldavan.springframework.core.lock.impl.redis;

import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.lock.ICssLock;
import com.zaldavan.springframework.core.lock.impl.AbsLockManager;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;

import java.util.UUID;

/**
 * 基于Redis的分布式锁实现<br/>
 * 说明：使用redis实现分布式锁具有复杂性（很容易出错），且无法根本解决时钟漂移问题<br/>
 * 但因其性能较高，且安全性在一般可控的情况下即可保证，所以可以用于要求高效的场景，比如秒杀等<br/>
 * 对于要求安全性的场景，可以使用etcd等其它成熟的基于zab协议或者raft协议的中间件<br/>
 *
 */
public class RedisLockManager extends AbsLockManager {

    private CssRedisClient client;
    private final String lockManagerInstanceId;

    public RedisLockManager(CssRedisClient client) {
        if (client == null) {
            throw new CssException("redis客户端不能为null");
        }
        this.client = client;
        // A fresh UUID per manager keeps lockIds from two processes apart even when their sequence
        // numbers match.
        lockManagerInstanceId = UUID.randomUUID().toString();
    }

    public ICssLock createLock(String[] directory, String name, String description) {
        return new RedisLockImpl(lockManagerInstanceId, directory, name, description, client);
    }

}
