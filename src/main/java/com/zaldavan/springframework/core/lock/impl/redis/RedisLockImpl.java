/*
 * A Redis lock kept as a hash at lockInnerKey, with one counter field per lockId and an "info"
 * field holding JSON. tryLock runs a Lua script that takes the lock or returns its remaining ttl.
 * While waiting, it subscribes to the channel with the same name and retries on each release
 * message or after a bounded wait. A successful acquire starts a 10-second renewal task that
 * extends the 30-second expiry while the field for this lockId exists. unlock deletes the hash and
 * publishes "1" so that waiters wake up.
 */
package com.zaldavan.springframework.core.lock.impl.redis;

import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.lock.impl.AbsCssLockImpl;
import com.zaldavan.springframework.core.lock.impl.LockInfo;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;
import com.zaldavan.springframework.core.redis.cmd.CssRedisPubsubCommands;
import com.zaldavan.springframework.utils.CssJsonUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 利用Redis无锁模式实现的锁
 *
 *
 */
class RedisLockImpl extends AbsCssLockImpl {

    private final static CssLogger log = CssLogger.getLogger(RedisLockImpl.class);

    /**
     * Shared by all instances in the JVM and starting at 1, so each lock gets a distinct suffix.
     */
    protected static final AtomicLong SEQUENCE = new AtomicLong(1L);

    protected final CssRedisClient client;
    protected ScheduledExecutorService renewalExecutor;
    private ScheduledFuture<?> renewalFuture;

    /**
     * Created on first wait. The subscription listener releases a permit to wake the waiting loop
     * early.
     */
    private Semaphore waitSemaphore;

    /**
     * The info JSON, built once per instance and reused on every later acquire.
     */
    private String lockInfoString;

    // 锁不存在，或锁存在且锁名称一样（同一执行者）时，hash中lockName字段值加1、存入锁信息、设置过期时间并返回nil；
    // 否则返回锁剩余的ttl
    private static final String SCRIPT_LOCK = "if (redis.call('exists', KEYS[1]) == 0) then redis.call('hincrby', KEYS[1], ARGV[2], 1); redis.call('hset', KEYS[1], 'info', ARGV[3]); redis.call('pexpire', KEYS[1], ARGV[1]); return nil; end; if (redis.call('hexists', KEYS[1], ARGV[2]) == 1) then redis.call('hincrby', KEYS[1], ARGV[2], 1); redis.call('hset', KEYS[1], 'info', ARGV[3]); redis.call('pexpire', KEYS[1], ARGV[1]); return nil; end; return redis.call('pttl', KEYS[1]);";

    //若key对应的字段没有变化，则尝试续约，若续约成功，返回1，否则返回0
    private static final String SCRIPT_RENEWAL = "if (redis.call('hexists', KEYS[1], ARGV[2]) == 1) then redis.call('pexpire', KEYS[1], ARGV[1]); return 1; end; return 0;";

    // return nil: 记录不存在，返回false
    //  1：先删除key，然后发布消息，返回true
    private static final String SCRIPT_UNLOCK = "if (redis.call('hexists', KEYS[1], ARGV[1]) == 0) then return nil;end; redis.call('del', KEYS[1]); redis.call('publish', KEYS[2], '1'); return 1; ";

    public RedisLockImpl(String lockManagerInstanceId, String[] directory, String name, String description, CssRedisClient client) {
        super(directory, name, description);
        this.client = client;

        // 通过管理器实例id和序号保证不重复
        lockId = lockInnerKey + "#" + lockManagerInstanceId + "/" + SEQUENCE.getAndIncrement();
    }

    private String getLockInfoString() {
        if (lockInfoString == null) {
            LockInfo info = super.createLockInfo();
            lockInfoString = CssJsonUtils.toJson(info);
        }
        return lockInfoString;
    }

    @Override
    public boolean tryLock(long waitTime, TimeUnit timeUnit) {
        if (locked) {
            return true;
        }
        try {
            // A null unit is read as seconds. For example, waitTime 2 with a null unit becomes
            // 2000 ms.
            long waitTimeMs = TimeUnit.MILLISECONDS.convert(waitTime, timeUnit == null ? TimeUnit.SECONDS : timeUnit);
            locked = tryLockInner(waitTimeMs);
        } catch (Exception e) {
            if (!(e instanceof TimeoutException)) {
                log.error(e, "加锁时出错");
            }
            // Stops any renewal and subscription that the failed attempt left running.
            clear();
        }
        return locked;
    }

    /**
     * Works within a millisecond budget. The time each step takes is subtracted from it, and the
     * method returns false once the budget reaches 0.
     */
    private boolean tryLockInner(long waitTimeMs) throws InterruptedException {
        long time = waitTimeMs;

        long current = System.currentTimeMillis();
        // Tries once before subscribing, so a free lock is taken without subscription overhead.
        Long ttl = tryAcquire();
        if (ttl == null) {
            return true;
        }

        time -= (System.currentTimeMillis() - current);
        if (time <= 0) {
            return false;
        }

        current = System.currentTimeMillis();
        try {
            // The loop below retries right after subscribing, so a release that came just before
            // the subscription is not waited out.
            subscribe();
            time -= (System.currentTimeMillis() - current);
            if (time <= 0) {
                return false;
            }

            do {
                long currentTime = System.currentTimeMillis();
                ttl = tryAcquire();
                if (ttl == null) {
                    return true;
                }

                time -= (System.currentTimeMillis() - currentTime);
                if (time <= 0) {
                    return false;
                }

                // waiting for message
                currentTime = System.currentTimeMillis();

                if (waitSemaphore == null) {
                    waitSemaphore = new Semaphore(0);
                }
                // Waits for the lock's remaining ttl when it is known and shorter than the budget,
                // otherwise for the whole budget. For example, ttl 1200 with 8000 left waits 1200.
                // A ttl of -1 (no expiry) or -2 (key gone) waits the budget, capped at 5000.
                waitTimeMs = ttl >= 0 && ttl < time ? ttl : time;
                if (waitTimeMs > 5000) {//用于在ttl特别长的时候，使用较小的间隔重试加锁[因通知机制可能会丢失]
                    waitTimeMs = 5000;
                }
                // Returns as soon as a release message adds a permit, or when the wait times out.
                // Either way the loop tries again.
                waitSemaphore.tryAcquire(1, waitTimeMs, TimeUnit.MILLISECONDS);

                time -= (System.currentTimeMillis() - currentTime);
            } while (time > 0);

            return false;
        } finally {
            // Runs on every exit path, so no listener outlives the attempt.
            unsubscribe();
        }
    }

    /**
     * 使用lua脚本申请锁，成功后启动定时续约
     *
     *@return 获取成功返回null，否则返回锁剩余的ttl
     */
    protected Long tryAcquire() {
        // The lock key expires 30 seconds after each acquire or renewal unless it is renewed.
        long expireMs = 30000L;
        String expireMsStr = String.valueOf(expireMs);

        //其中，KEYS[1]为lockInnerKey，ARGV[1~3]分别为过期时间、lockId、锁信息
        Object result = client.eval(SCRIPT_LOCK, 1, lockInnerKey, expireMsStr, lockId, getLockInfoString());

        // A non-null result is the holder's remaining ttl in milliseconds, and it means the lock
        // was not taken.
        if (result != null) {
            return (Long) result;
        }

        // Renewal every 10 seconds extends the expiry back to 30 seconds, so two renewals in a row
        // can fail before the key expires.
        long period = 10000L;
        this.renewalExecutor = Executors.newSingleThreadScheduledExecutor();
        this.renewalFuture = renewalExecutor.scheduleAtFixedRate(()->{
            try {
                long res = renewal(expireMs);
                // 0 means this lockId's field is gone because the lock expired or was removed, so
                // the task stops itself.
                if (res == 0) {
                    cancelRenewal();
                }
            } catch (Exception e) {
                // An exception escaping here would end the schedule; the next period tries again.
                log.error(e, "锁续约时出错");
            }
        }, period, period, TimeUnit.MILLISECONDS);
        return null;
    }

    /**
     * 续约
     *
     * @param expireMs
     * @return
     */
    protected long renewal(long expireMs) {
        // The expiry is reset only while the hash still contains this lockId's field. The script
        // returns 1 in that case and 0 otherwise.
        return (Long) client.eval(SCRIPT_RENEWAL, 1, lockInnerKey, Long.toString(expireMs), lockId);
    }

    protected void cancelRenewal() {
        try {
            if (this.renewalFuture != null) {
                // Passing true interrupts a renewal that is running at that moment.
                this.renewalFuture.cancel(true);
            }
        } catch (Exception e) {
            log.error("关闭续约任务时异常", e);
        } finally {
            if (this.renewalExecutor != null) {
                try {
                    this.renewalExecutor.shutdownNow();
                } catch (Exception e) {
                    log.error("关闭续约任务线程池时异常", e);
                }
            }
        }
        // Nulling both fields makes repeated calls do nothing, and lets the next acquire start a
        // new executor.
        this.renewalFuture = null;
        this.renewalExecutor = null;
    }

    private volatile CssRedisPubsubCommands.MessageListener lockSubscribeMessageListener = null;

    /**
     * 监听加锁key，一旦变化，后续有锁的进程可以立即尝试获取锁，确保锁释放时可以立即被加锁，避免遗漏
     */
    private void subscribe() {
        lockSubscribeMessageListener = new CssRedisPubsubCommands.MessageListener() {
            @Override
            public void onMessage(String channel, String message) {
                // Only "1", the message that SCRIPT_UNLOCK publishes, wakes a waiter.
                if ("1".equals(message) && waitSemaphore != null) {
                    waitSemaphore.release();
                }
            }
        };
        // The channel name is the lock key itself, matching KEYS[2] in the unlock script.
        client.asyncSubscribe(lockSubscribeMessageListener, lockInnerKey);
    }

    private void unsubscribe() {
        // Does nothing when there is no subscription, so clear can always call it.
        if (lockSubscribeMessageListener == null) {
            return;
        }
        client.unsubscribe(lockSubscribeMessageListener, lockInnerKey);
        lockSubscribeMessageListener = null;
    }

    /**
     * 关闭续约，有锁后释放所有资源
     */
    protected boolean clear() {
        // Releases only local resources. The Redis key is left as it is.
        cancelRenewal();
        unsubscribe();
        locked = false;
        return true;
    }

    @Override
    public boolean unlock() {
        if (!locked) {
            throw new CssException("解锁失败，未持有锁，不能解锁：" + lockInnerKey);
        }
        try {
            Long unlockRes = unlockInner();
            // Null means the hash no longer has this lockId's field, because it expired or was
            // removed by someone else.
            if (unlockRes == null) {
                throw new CssException("解锁失败，锁已超时释放或已被强制解锁释放: " + lockInnerKey);
            }
        }  finally {
            // Local renewal and subscription are cleared even when the unlock fails.
            clear();
        }
        return true;
    }

    private Long unlockInner() {
        // KEYS[1] is the hash and KEYS[2] the release channel, both lockInnerKey. ARGV[1] is
        // lockId. The script deletes the whole hash, so one call ends the hold whatever the
        // counter shows.
        Object res = client.eval(SCRIPT_UNLOCK, 2, lockInnerKey, lockInnerKey, lockId);
        if (res != null) {
            return (Long) res;
        }
        return null;
    }

    @Override
    public String checkLock() {
        // The result is the lockId recorded in the stored info, which may belong to another
        // instance or process.
        LockInfo lockInfo = RedisInnerSupports.findLockInfoByLockInnerKey(lockInnerKey, client);
        if (lockInfo == null) {
            return null;
        }
        return lockInfo.getLockId();
    }

}
